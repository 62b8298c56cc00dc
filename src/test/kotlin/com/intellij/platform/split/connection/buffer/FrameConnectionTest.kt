/*
 * Tests FrameConnection and BufferedChannel over real loopback sockets. It covers frame delivery
 * and control-frame filtering, rejection of bad frame lengths, reporting of a failed read, and
 * closure after close or after the lifetime ends. socketPair and frameConnection are shared
 * helpers. The class lifetime, terminated after each test, closes every socket the test opened.
 */
package com.intellij.platform.split.connection.buffer

import com.intellij.platform.split.connection.buffer.frame.AckFrame
import com.intellij.platform.split.connection.buffer.frame.ControlFrameException
import com.intellij.platform.split.connection.buffer.frame.DataFrame
import com.intellij.platform.split.connection.buffer.frame.FrameFactory
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.time.Duration.Companion.milliseconds

/** Two connected sockets on 127.0.0.1, closed when [lifetime] ends. */
internal fun socketPair(lifetime: Lifetime): Pair<SocketChannel, SocketChannel> =
  ServerSocketChannel.open().use { server ->
    server.bind(InetSocketAddress("127.0.0.1", 0))
    // A blocking connect succeeds before accept because the bound server already queues the
    // connection, and accept then returns the other end.
    val client = SocketChannel.open(server.localAddress)
    val accepted = server.accept()
    // Closing is tied to the lifetime because use closes only the server, while both ends must
    // outlive it.
    lifetime.onTermination { client.close(); accepted.close() }
    client to accepted
  }

/**
 * Both ends go through the buffered wrapper that is under test, not the raw socket.
 */
internal fun frameConnection(lifetime: Lifetime, socket: SocketChannel, name: String) =
  FrameConnection(lifetime, name, BufferedChannel(lifetime, name, socket, 10.milliseconds))

@Timeout(30)
internal class FrameConnectionTest {
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
  }

  @Test
  fun `frames cross the pair and receive returns control frames only`() = runBlocking {
    val (a, b) = socketPair(lifetime)
    val sender = frameConnection(lifetime, a, "a")
    // Only the receiver reads; the sender just writes.
    val receiver = frameConnection(lifetime, b, "b").apply { startReading() }
    // Writes four frames in order: a handshake, an ack for 7, a data frame, and an ack for 8.
    for (frame in listOf(FrameFactory.createHandshake(byteArrayOf(9)), FrameFactory.create(7),
                         DataFrame(3, 2, byteArrayOf(1, 2)), FrameFactory.create(8))) {
      sender.writeFrame(frame)
    }
    // The handshake written first does not come out of receive, so the first result is
    // AckFrame(7).
    assertEquals(AckFrame(7), withTimeout(5000) { receiver.receive() })
    // A data frame is not returned. It is raised as a ControlFrameException that holds the frame
    // in actual, here with number 3 and confirmed number 2.
    val data = assertFailsWith<ControlFrameException> { receiver.receive() }.actual as DataFrame
    assertEquals(listOf(3, 2), listOf(data.number, data.confirmedNumber))
    assertContentEquals(byteArrayOf(1, 2), data.bytes)
    // Reading continues after the exception, so the later ack still arrives.
    assertEquals(AckFrame(8), receiver.receive())
  }

  @Test
  fun `a frame of negative or oversized length ends the read loop and closes the channel`() = runBlocking {
    // Tries two lengths: -1 is negative and 300,000,001 is oversized. Either must end reading.
    for (size in listOf(-1, 300_000_001)) {
      val (a, b) = socketPair(lifetime)
      val receiver = frameConnection(lifetime, b, "b").apply { startReading() }
      // Only the four-byte length prefix is sent, with no body, so rejection depends on the length
      // alone.
      a.write(ByteBuffer.allocate(4).putInt(size).flip())
      // Reading stops by closing the frame channel, and receive reports that as
      // ClosedReceiveChannelException.
      assertFailsWith<ClosedReceiveChannelException> { withTimeout(5000) { receiver.receive() } }
      assertFalse(receiver.isConnected())
    }
  }

  @Test
  fun `a read failure without a message is handed on as an error`() = runBlocking {
    // An exception without a message checks that the error path does not rely on one.
    val failure = IllegalStateException()
    val channel = object : ByteChannel {
      var open = true
      override fun read(dst: ByteBuffer): Int = throw failure
      override fun write(src: ByteBuffer) = 0
      override fun isOpen() = open
      override fun close() { open = false }
    }
    // This reader uses the raw failing channel directly, without the buffered wrapper.
    val receiver = FrameConnection(lifetime, "b", channel).apply { startReading() }
    // The identical exception object must arrive on errorChannel.
    assertEquals(failure, withTimeout(5000) { receiver.errorChannel.channel.receive() })
  }

  @Test
  fun `a write after close or after the lifetime ends throws, and the flush thread stops`() {
    val (a, b) = socketPair(lifetime)
    val nested = lifetime.createNested()
    // One channel ends through its nested lifetime and the other through close().
    val ended = BufferedChannel(nested, "flush-of-ended", a, 10.milliseconds)
    val closed = BufferedChannel(lifetime, "flush-of-closed", b, 10.milliseconds).apply { close() }
    // The flush thread is found by the name suffix given to its BufferedChannel.
    val flushThread = Thread.getAllStackTraces().keys.single { it.name.endsWith("flush-of-ended") }
    nested.terminate()
    for (channel in listOf(ended, closed)) {
      assertFailsWith<ClosedChannelException> { channel.write(ByteBuffer.wrap(byteArrayOf(1))) }
    }
    // The test waits up to 5 s for the flush thread of the ended channel to exit.
    flushThread.join(5000)
    assertFalse(flushThread.isAlive)
  }
}
