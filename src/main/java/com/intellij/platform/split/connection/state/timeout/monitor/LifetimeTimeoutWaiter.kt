/*
 * Suspends until the monitor's own timeout elapses within its own lifetime.
 */
package com.intellij.platform.split.connection.state.timeout.monitor

internal class LifetimeTimeoutWaiter(private val monitor: LifetimeTimeoutMonitor) {
  suspend fun await() {
    monitor.awaitTimeout(monitor.lifetime, monitor.timeout)
  }
}
