/*
 * Tests TurnClient against a local coturn server. It covers relaying datagrams to a UDP echo peer
 * through a channel, refreshing allocation and channel expiries, rejecting a wrong password, and
 * retrying after a stale nonce. Each test starts its own coturn and closes it through use, while
 * the shared lifetime closes client sockets after each test.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.UdpDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class TurnClientTest {
  private val loopback = InetAddress.getByName("127.0.0.1")
  private val lifetime = LifetimeDefinition()

  @AfterTest
  fun tearDown() {
    lifetime.terminate()
  }

  /**
   * The password and refreshMargin default to the coturn password and 60 s; individual tests
   * override one of them.
   */
  private fun client(coturn: Coturn, password: String = coturn.password, refreshMargin: Duration = 60.seconds) =
    TurnClient(lifetime, UdpDatagramSocketWrapper(lifetime, InetSocketAddress(loopback, 0)), coturn.address, coturn.user,
               password, refreshMargin)

  @Test
  fun `relays datagrams to a peer through a channel and keeps allocation and channel alive`(): Unit = Coturn.start().use { coturn ->
    val echo = DatagramSocket(0, loopback)
    lifetime.onTermination { echo.close() }
    var echoSource: SocketAddress? = null
    // A daemon thread sends each datagram back to its source and remembers that source, until the
    // socket closes and receive fails.
    thread(isDaemon = true) {
      val packet = DatagramPacket(ByteArray(1500), 1500)
      while (runCatching { echo.receive(packet) }.isSuccess) {
        echoSource = packet.socketAddress
        echo.send(packet)
      }
    }
    val client = client(coturn, refreshMargin = 10.minutes)
    runBlocking { client.start(refreshDelay = 100) }
    val peer = echo.localSocketAddress as InetSocketAddress
    val received = LinkedBlockingQueue<String>()
    client.socket.adviseOnSpecificAddressPackets(lifetime, peer) { received.add(String(it)) }
    client.socket.send("one".toByteArray(), peer)
    client.socket.send("two".toByteArray(), peer)
    // Both datagrams come back in the order sent, each within 5 s.
    assertEquals(listOf("one", "two"), List(2) { received.poll(5, TimeUnit.SECONDS) })
    // The source the echo saw equals client.socket.localAddress.
    assertEquals(client.socket.localAddress, echoSource)

    val allocation = client.getActiveAllocationOrNull()!!
    // single() requires exactly one bound channel for the one peer.
    val channel = client.socket.peersByChannel.values.single()
    val (allocationExpiry, channelExpiry) = allocation.expiresAt to channel.expiresAt
    runBlocking {
      // Waits up to 5 s until both expiries move later, which shows that both the allocation and
      // the channel were refreshed.
      withTimeout(5000) { while (allocation.expiresAt <= allocationExpiry || channel.expiresAt <= channelExpiry) delay(50) }
    }
  }

  @Test
  fun `a wrong password fails with TurnError`() {
    Coturn.start().use { coturn ->
      assertFailsWith<TurnError> { runBlocking { client(coturn, password = "wrong").start(refreshDelay = 100) } }
    }
  }

  @Test
  fun `a stale nonce is retried`(): Unit = Coturn.start(staleNonceSeconds = 1).use { coturn ->
    val client = client(coturn)
    runBlocking {
      // A 60 s refresh delay keeps automatic refresh out of the way, so only the explicit call
      // below refreshes.
      client.start(refreshDelay = 60_000)
      val expiry = client.getActiveAllocationOrNull()!!.expiresAt
      // The 2.5 s wait exceeds the 1 s stale-nonce setting, so the nonce is stale when
      // refreshAllocation runs.
      delay(2500)
      client.refreshAllocation()
      // A later expiry shows the refresh succeeded despite the stale nonce.
      assertTrue(client.getActiveAllocationOrNull()!!.expiresAt > expiry)
    }
  }
}
