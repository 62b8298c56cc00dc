package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.socket.Session
import com.intellij.platform.split.connection.state.ConnectionState

/** A transport built by a [TransportCreator]: its [session], and the handshake that makes it the connection's one. */
interface TransportInfo {
  val name: String
  val session: Session
  val handshakeData: ByteArray
  val frameSink: Session

  /** The transport's state once it has left Connecting, or null when it has none to report. */
  suspend fun receiveHandshakeResponse(): ConnectionState?
}
