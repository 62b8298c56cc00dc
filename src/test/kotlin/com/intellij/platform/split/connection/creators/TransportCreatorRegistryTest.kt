/*
 * Tests TransportCreatorRegistry.connect using fake creators. Each one builds FrameConnections
 * over a socket pair and answers the handshake with a scripted state. The timeouts are shared
 * SplitSettings values, so each test sets them, and end restores the saved values before ending
 * the lifetime.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.buffer.FrameConnection
import com.intellij.platform.split.connection.buffer.socketPair
import com.intellij.platform.split.connection.core.config.settings.SplitSettings
import com.intellij.platform.split.connection.state.ConnectedState
import com.intellij.platform.split.connection.state.ConnectionState
import com.intellij.platform.split.connection.state.FailedState
import com.intellij.platform.split.connection.transport.protocol.frames.Frames
import com.intellij.platform.split.connection.transport.setup.errors.TransportException
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.IOException
import kotlin.test.*
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class TransportCreatorRegistryTest {
  private val lifetime = LifetimeDefinition()
  private val registry = TransportCreatorRegistry(lifetime)
  /**
   * These values are read at construction so that end can restore whatever the shared settings
   * held before the test.
   */
  private val saved = listOf(SplitSettings.getSettings().timeout, SplitSettings.getAttemptSettings().timeout)

  @AfterTest
  fun end() {
    timeouts(saved[0], saved[1])
    lifetime.terminate()
  }

  private fun timeouts(overall: Duration, attempt: Duration) {
    SplitSettings.getSettings().timeout = overall
    SplitSettings.getAttemptSettings().timeout = attempt
  }

  /** Builds a transport over a socket pair, with a FrameConnection on each end. */
  private class SocketCreator(override val name: String, val response: suspend () -> ConnectionState?) : TransportCreator {
    override val type = TransportType.SOCKET
    lateinit var info: TransportInfo
    lateinit var farEnd: FrameConnection

    override suspend fun createTransport(lifetime: Lifetime): TransportInfo {
      val (near, far) = socketPair(lifetime)
      // The far end reads, so the test can see the frames the registry sends on the near end.
      farEnd = FrameConnection(lifetime, "far", far).apply { startReading() }
      val session = FrameConnection(lifetime, name, near).apply { startReading() }
      info = object : TransportInfo {
        override val name = this@SocketCreator.name
        override val session = session
        override val handshakeData = name.toByteArray()
        // The session also serves as the frame sink, so frames written to the sink leave through
        // the near socket.
        override val frameSink = session
        // Returns the scripted answer. A response that calls awaitCancellation makes a creator
        // that never answers.
        override suspend fun receiveHandshakeResponse() = response()
      }
      return info
    }
  }

  @Test
  fun `connect answers the connected transport, sends it the handshake and ends it with the caller's lifetime`() = runBlocking {
    timeouts(5.seconds, 5.seconds)
    val failed = SocketCreator("failed") { FailedState(IOException()) }
    val ready = SocketCreator("ready") { ConnectedState }
    // The failing creator is listed first, so connect must pass over a failed answer and still
    // choose the ready one.
    registry.addCreators(listOf(failed, ready))
    val caller = lifetime.createNested()
    val info = registry.connect(caller)
    assertSame(ready.info, info)
    // A frame reaching the far end shows that connect sent the handshake on the chosen transport.
    val handshake = withTimeout(5000) { ready.farEnd.frameChannel.channel.receive() }
    // The buffers are compared so the bytes must match a handshake built from the creator's name.
    assertEquals(Frames.createHandshake("ready".toByteArray()).buffer, handshake.buffer)
    // Ending the caller's lifetime must disconnect the session, which shows the transport is bound
    // to that lifetime.
    caller.terminate()
    assertFalse(info.session.isConnected())
  }

  @Test
  fun `connect fails without creators, when every creator fails, and past the overall timeout`() = runBlocking<Unit> {
    // With no creators registered, connect fails with TransportException.
    assertFailsWith<TransportException> { registry.connect(lifetime) }
    registry.addCreator(SocketCreator("failed") { FailedState(IOException()) })
    registry.addCreator(SocketCreator("silent") { awaitCancellation() })
    // A 200 ms attempt timeout cuts off the silent creator, and the other creator fails, so no
    // attempt succeeds.
    timeouts(5.seconds, 200.milliseconds)
    assertFailsWith<TransportException> { registry.connect(lifetime) }
    // With a 200 ms overall timeout, the overall limit is reached first and shows up as
    // IllegalStateException instead of TransportException.
    timeouts(200.milliseconds, 5.seconds)
    assertFailsWith<IllegalStateException> { registry.connect(lifetime) }
  }
}
