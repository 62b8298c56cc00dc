/*
 * Blocks a caller until the endpoint's connection leaves the connecting phase, then returns the
 * state it settled in.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.state.ConnectingState
import com.intellij.platform.split.connection.state.ConnectionState
import com.jetbrains.rd.util.threading.coroutines.nextValue

internal class ConnectionStateAwaiter(private val endpoint: SocketEndpoint) {
  // Suspends until the connection state is anything other than "connecting".
  suspend fun await(): ConnectionState {
    // The endpoint model's connected property is watched until the predicate accepts a value.
    return endpoint.model.connected.nextValue(::isNotConnecting)
  }

  private fun isNotConnecting(state: ConnectionState): Boolean {
    // Any state other than ConnectingState ends the wait, success or otherwise.
    return state != ConnectingState
  }
}
