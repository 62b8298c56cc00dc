/*
 * Checks a connection-state object that numbers outgoing data, drops repeated frames and resends
 * unacknowledged bytes, run over two wire connections joined by a socket pair. ends() pairs each
 * wire with a state object; index 0 gets true as the last constructor argument, and both wires
 * start reading at once. setTransport ties a state object to its wire through that end's
 * TransportInfo. Data frames come back either through onFrame handlers or, in nextData, as the
 * frame carried by the ControlFrameException that wire.receive() throws. One lifetime owns every
 * socket, wire and state object, and tearDown ends it after each test.
 */
package com.intellij.platform.split.connection.state

import com.intellij.platform.split.connection.buffer.frame.ControlFrameException
import com.intellij.platform.split.connection.buffer.frame.DataFrame
import com.intellij.platform.split.connection.buffer.frameConnection
import com.intellij.platform.split.connection.buffer.socketPair
import com.intellij.platform.split.connection.creators.TransportInfo
import com.intellij.platform.split.connection.socket.Session
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import com.intellij.platform.split.connection.buffer.FrameConnection as Wire

@Timeout(30)
internal class FrameConnectionTest {
  /**
   * Shared by the socket pair, both wires and both state objects, so terminating it in tearDown
   * closes all of them at once.
   */
  private val lifetime = LifetimeDefinition()

  private class End(val wire: Wire, val state: FrameConnection) {
    // The session and the frame sink are both the wire itself; the handshake data is empty and the
    // handshake response is always null.
    val info = object : TransportInfo {
      override val name = wire.name
      override val session: Session = wire
      override val handshakeData = ByteArray(0)
      override val frameSink: Session = wire
      override suspend fun receiveHandshakeResponse(): ConnectionState? = null
    }
  }

  /**
   * Both the wire and the state object of an end get the same name, "end0" or "end1", by socket
   * index.
   */
  private fun ends(): List<End> = socketPair(lifetime).toList().mapIndexed { i, socket ->
    End(frameConnection(lifetime, socket, "end$i"), FrameConnection(lifetime, "end$i", i == 0)).apply { wire.startReading() }
  }

  /**
   * assertFailsWith fails the test if receive() returns normally; the cast fails if the carried
   * frame is not a DataFrame.
   */
  private suspend fun End.nextData() = (assertFailsWith<ControlFrameException> { wire.receive() }.actual as DataFrame)

  @AfterEach
  fun tearDown() {
    lifetime.terminate()
  }

  @Test
  fun `numbered data crosses the pair, a repeat is rejected and the reply confirms it`() = runBlocking {
    val (a, b) = ends()
    // received[0] collects data frames that reach a, and received[1] collects those that reach b.
    val received = listOf(a, b).map { end ->
      LinkedBlockingQueue<DataFrame>().also { queue -> end.wire.onFrame(lifetime, { it is DataFrame }) { queue.put(it as DataFrame) } }
    }
    delay(200)
    for (end in listOf(a, b)) {
      end.wire.start()
      end.state.setTransport(end.info)
    }
    a.state.sendBytes(byteArrayOf(1, 2))
    val frame = received[1].poll(5, TimeUnit.SECONDS)!!
    assertContentEquals(byteArrayOf(1, 2), frame.bytes)
    // The two bytes stay pending on a until b acknowledges them.
    assertEquals(2L, a.state.getPendingBytes())
    assertTrue(b.state.receiveData(frame))
    // The same frame given a second time is refused.
    assertFalse(b.state.receiveData(frame))
    b.state.sendBytes(byteArrayOf(3))
    assertTrue(a.state.receiveData(received[0].poll(5, TimeUnit.SECONDS)!!))
    // b's reply frame carries an acknowledgement that covers a's two bytes, so the count goes from
    // 2 to 0.
    assertEquals(0L, a.state.getPendingBytes())
  }

  @Test
  fun `flushPending resends only what the peer's ack has not covered`() = runBlocking {
    val (a, b) = ends()
    a.state.setTransport(a.info)
    a.state.sendBytes(byteArrayOf(1))
    // b has no transport yet, but it still accepts frame 1 read straight from its wire.
    assertTrue(b.state.receiveData(b.nextData()))
    a.state.disconnect()
    a.state.sendBytes(byteArrayOf(2))
    a.state.sendBytes(byteArrayOf(3))
    // Waits up to 5 s for 3 pending bytes: byte 1 is still unacknowledged, and bytes 2 and 3 were
    // sent while disconnected.
    withTimeout(5000) { while (a.state.getPendingBytes() < 3) delay(10) }
    // coroutineScope returns only after both flushes finish, so b's frames are already queued when
    // the asserts run.
    coroutineScope {
      for (end in listOf(a, b)) {
        end.state.setTransport(end.info)
        launch { end.state.flushPending(end.info) }
      }
    }
    assertEquals(listOf(2, 3), List(2) { b.nextData().number })
    // Only frames 2 and 3 are resent, and pending drops from 3 to 2, so the acknowledgement b
    // exchanged during the flush covered frame 1.
    assertEquals(2L, a.state.getPendingBytes())
  }
}
