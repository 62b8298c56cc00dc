/*
 * Tests QuicClientStreamTransport end to end through a local coturn TURN relay. One test uses a
 * peer process that echoes data and ends the stream; the other uses a UDP socket that never
 * answers. Each test builds a TURN client on an ephemeral loopback port, starts it, and hands its
 * relayed socket to the transport. tearDown ends the lifetime and then closes coturn.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.UdpDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.Coturn
import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.platform.split.connection.state.ClosedState
import com.intellij.platform.split.connection.state.ConnectedState
import com.intellij.platform.split.connection.state.ConnectingState
import com.intellij.platform.split.connection.state.ConnectionState
import com.intellij.platform.split.connection.state.FailedState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.nextValue
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class QuicClientStreamTransportTest {
  private val loopback = InetAddress.getByName("127.0.0.1")
  private val lifetime = LifetimeDefinition()
  private val coturn = Coturn.start()

  @AfterTest
  fun tearDown() {
    // The lifetime ends first, so the transport, the client and the peer process stop before the
    // relay is closed.
    lifetime.terminate()
    coturn.close()
  }

  private fun relayedTransport(peer: InetSocketAddress, idleTimeout: Duration): QuicClientStreamTransport {
    val turn = TurnClient(lifetime, UdpDatagramSocketWrapper(lifetime, InetSocketAddress(loopback, 0)), coturn.address,
                          coturn.user, coturn.password)
    // start runs to completion before the relayed socket is handed to the transport.
    runBlocking { turn.start(refreshDelay = 1000) }
    return QuicClientStreamTransport(lifetime, turn.socket, peer, "localhost", idleTimeout)
  }

  /** Starts the stand-in peer, which echoes and ends the stream after [finAfter] bytes. */
  private fun startPeer(finAfter: Int): InetSocketAddress {
    // The peer executable is taken from the jna.library.path directory, with 0 and finAfter as its
    // arguments.
    val peer = ProcessBuilder("${System.getProperty("jna.library.path")}/quiche_peer", "0", "$finAfter")
      .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    lifetime.onTermination { peer.destroy() }
    // Reading the first output line blocks until the peer prints its port after the "PORT "
    // prefix.
    val port = peer.inputStream.bufferedReader().readLine().removePrefix("PORT ").toInt()
    return InetSocketAddress(loopback, port)
  }

  private fun QuicClientStreamTransport.awaitState(done: (ConnectionState) -> Boolean): ConnectionState =
    runBlocking { withTimeout(10.seconds) { connected.nextValue(done) } }

  @Test
  fun `talks to the peer through the TURN relay until the peer ends the stream`() {
    val transport = relayedTransport(startPeer(finAfter = 10), Duration.ofSeconds(30))
    // Any state other than connecting counts as a result, so a failure would show up here as a
    // mismatch.
    assertEquals(ConnectedState, transport.awaitState { it != ConnectingState })
    for (message in listOf("hello", "world")) {
      transport.toSendQueue.add(message.toByteArray())
      // Each message is queued and then a wakeup is posted for the transport.
      transport.wakeupQueue.add(true)
      // The peer echoes, so the same text must come back within 5 s.
      assertEquals(message, transport.receivedQueue.poll(5, TimeUnit.SECONDS)?.decodeToString())
    }
    // With finAfter = 10, the 10 bytes of hello plus world make the peer end the stream, so the
    // transport becomes ClosedState.
    assertEquals(ClosedState, transport.awaitState { it != ConnectedState })
  }

  @Test
  fun `fails with a timeout when the peer never answers`() {
    // A bound socket that never reads or replies, so the peer gives no answer.
    val silent = DatagramSocket(0, loopback)
    lifetime.onTermination { silent.close() }
    // A 500 ms idle timeout keeps the failure quick.
    val transport = relayedTransport(InetSocketAddress(loopback, silent.localPort), Duration.ofMillis(500))
    // The state must be FailedState, and its error must be a QuicTimeoutException.
    assertIs<QuicTimeoutException>(assertIs<FailedState>(transport.awaitState { it != ConnectingState }).error)
  }
}
