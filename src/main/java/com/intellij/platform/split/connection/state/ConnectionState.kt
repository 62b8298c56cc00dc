/*
 * Defines the closed set of connection states. Only ConnectedState counts as connected, and
 * FailedState carries the cause of the failure.
 */
package com.intellij.platform.split.connection.state

/** State of a connection, as held by [ReactiveProperty]. */
sealed class ConnectionState {
  fun isConnected(): Boolean = this == ConnectedState
}

data object ConnectingState : ConnectionState()

data object ConnectedState : ConnectionState()

data object ClosedState : ConnectionState()

data object DisposedState : ConnectionState()

data class FailedState(val error: Throwable) : ConnectionState()
