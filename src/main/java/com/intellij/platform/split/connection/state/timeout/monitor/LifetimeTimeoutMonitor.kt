/*
 * Turns the end of an rd lifetime into a suspending wait with a deadline.
 */
package com.intellij.platform.split.connection.state.timeout.monitor

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.TimeoutException
import kotlin.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

class LifetimeTimeoutMonitor(val lifetime: Lifetime, val timeout: Duration) {
  /** Suspends until [lifetime] ends; throws [TimeoutException] when it is still alive after [timeout]. */
  suspend fun awaitTimeout(lifetime: Lifetime, timeout: Duration) {
    // awaitTimeout reads its own lifetime and timeout arguments, not the ones passed to the
    // constructor.
    val ended = CompletableDeferred<Unit>()
    lifetime.onTermination { ended.complete(Unit) }
    // The awaited block returns Unit, so null means only that the timeout passed. For example, a 1
    // s timeout on a lifetime that lives for 2 s throws.
    withTimeoutOrNull(timeout) { ended.await() } ?: throw TimeoutException("Lifetime still alive after $timeout")
  }
}
