/*
 * Repeatedly asks the endpoint to check for staleness and then pauses for the given period, until
 * the coroutine is cancelled.
 */
package com.intellij.platform.split.connection.socket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.time.Duration

internal class PeriodicDelayLoop(
  private val endpoint: SocketEndpoint,
  private val period: Duration
) {
  suspend fun CoroutineScope.loop() {
    while (isActive) {
      // The first check runs at once, before any delay.
      endpoint.checkStale()
      delay(period)
    }
  }
}
