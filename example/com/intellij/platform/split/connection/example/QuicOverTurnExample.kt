/*
 * Sends each command-line line to a QUIC peer through a TURN relay. A UDP socket on an ephemeral
 * port carries the TURN client, and the client's relayed socket carries the QUIC transport. All
 * three share one lifetime, which the finally block ends. The allocation must finish before the
 * transport is built, and sending starts only once the transport reports ConnectedState.
 */
package com.intellij.platform.split.connection.example

import com.intellij.platform.split.connection.network.UdpDatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.QuicClientStreamTransport
import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.platform.split.connection.state.ConnectedState
import com.intellij.platform.split.connection.state.ConnectingState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.nextValue
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Sends each line given on the command line to a QUIC peer through a TURN relay and prints what comes back.
 * Arguments: `<turn host:port> <user> <password> <peer host:port> <line>...`
 */
fun main(args: Array<String>) {
  // Five arguments is the least: four for the connection and at least one line. Fewer exits with
  // status 2.
  if (args.size < 5) {
    System.err.println("usage: <turn host:port> <user> <password> <peer host:port> <line>...")
    exitProcess(2)
  }
  val lifetime = LifetimeDefinition()
  try {
    val udp = UdpDatagramSocketWrapper(lifetime, InetSocketAddress(0))
    val turn = TurnClient(lifetime, udp, address(args[0]), args[1], args[2])
    runBlocking { turn.start(refreshDelay = 1000) }
    println("relayed address: ${turn.socket.localAddress}")

    val transport = QuicClientStreamTransport(lifetime, turn.socket, address(args[3]), "localhost", Duration.ofSeconds(10))
    // Suspends until connected first holds something other than ConnectingState; any other state
    // makes the check below throw.
    val state = runBlocking { transport.connected.nextValue { it != ConnectingState } }
    check(state == ConnectedState) { "not connected: $state" }

    for (line in args.drop(4)) {
      transport.toSendQueue.add(line.toByteArray())
      transport.wakeupQueue.add(true)
      println("> $line")
      // Waits up to 5 s for one reply; a reply arriving later would be printed against the
      // following line.
      println("< ${transport.receivedQueue.poll(5, TimeUnit.SECONDS)?.decodeToString() ?: "(nothing)"}")
    }
  }
  finally {
    lifetime.terminate()
  }
  exitProcess(0)
}

/**
 * Splits at the last colon, so "host:3478" gives "host" and 3478; a missing or non-numeric port
 * throws NumberFormatException.
 */
private fun address(hostAndPort: String) =
  InetSocketAddress(hostAndPort.substringBeforeLast(':'), hostAndPort.substringAfterLast(':').toInt())
