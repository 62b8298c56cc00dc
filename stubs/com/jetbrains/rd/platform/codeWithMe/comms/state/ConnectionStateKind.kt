// Stand-in for the rd connection state kinds: the seven states a connection goes through.
package com.jetbrains.rd.platform.codeWithMe.comms.state

sealed class ConnectionStateKind {
  data object NotConnected : ConnectionStateKind()
  data object Connecting : ConnectionStateKind()
  data object Connected : ConnectionStateKind()
  data object Faulted : ConnectionStateKind()
  data object Closed : ConnectionStateKind()
  data object Declined : ConnectionStateKind()
  data object Terminated : ConnectionStateKind()
}
