/*
 * Tracks a socket endpoint's connection state and fails it with a timeout when connecting lasts
 * too long. The state lives in the model's reactive property. checkStale has no schedule of its
 * own, so a caller has to invoke it repeatedly.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.state.ConnectingState
import com.intellij.platform.split.connection.state.FailedState
import com.intellij.platform.split.connection.state.ReactiveProperty
import java.util.concurrent.TimeoutException
import kotlin.time.Duration
import kotlin.time.TimeSource

class SocketEndpoint(private val staleTimeout: Duration) {
  val model = SocketEndpointModel()
  /**
   * A monotonic mark, so changes to the wall clock do not shift the elapsed time.
   */
  private val createdAt = TimeSource.Monotonic.markNow()

  /** Fails the endpoint when it is still connecting [staleTimeout] after it was created. */
  fun checkStale() {
    // Only a connecting endpoint can go stale. With a 50 ms timeout, a check at 60 ms fails it and
    // a check at 40 ms does not.
    if (model.connected.value == ConnectingState && createdAt.elapsedNow() >= staleTimeout) {
      model.connected.setIfChanged(FailedState(TimeoutException("Still connecting after $staleTimeout")))
    }
  }
}

class SocketEndpointModel {
  val connected = ReactiveProperty()
}
