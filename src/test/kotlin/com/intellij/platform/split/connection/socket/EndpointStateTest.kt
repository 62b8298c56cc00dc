/*
 * Tests waiting for an endpoint's next state and the stale check, using timeouts far off, zero,
 * and short enough to expire during the test.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.state.*
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.*
import kotlin.test.*
import org.junit.jupiter.api.Timeout
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds

@Timeout(10)
class EndpointStateTest {
  @Test
  fun `awaiter suspends while connecting and returns the next state`() = runBlocking {
    val endpoint = SocketEndpoint(1.hours)
    val state = async { ConnectionStateAwaiter(endpoint).await() }
    // yield lets the async block start, so the awaiter is suspended before the state changes.
    yield()
    assertFalse(state.isCompleted)
    endpoint.model.connected.set(ConnectedState)
    assertEquals(ConnectedState, state.await())
  }

  @Test
  fun `stale check fails only an endpoint still connecting past its timeout`() = runBlocking<Unit> {
    // One hour is far off, so the check leaves a new endpoint connecting.
    assertEquals(ConnectingState, SocketEndpoint(1.hours).apply { checkStale() }.model.connected.value)
    // The timeout is zero, but the endpoint is already connected, so it is not failed.
    val connected = SocketEndpoint(Duration.ZERO).apply { model.connected.set(ConnectedState); checkStale() }
    assertEquals(ConnectedState, connected.model.connected.value)

    val stale = SocketEndpoint(50.milliseconds)
    // Loops over the stale endpoint with a 10 ms period. The awaiter returns once the state leaves
    // connecting, which here must be a timeout failure.
    val loop = launch { with(PeriodicDelayLoop(stale, 10.milliseconds)) { loop() } }
    val state = ConnectionStateAwaiter(stale).await()
    loop.cancel()
    assertIs<TimeoutException>(assertIs<FailedState>(state).error)
  }
}
