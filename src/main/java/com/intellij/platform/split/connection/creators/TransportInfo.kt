package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.socket.Session

/** A transport built by a [TransportCreator]: its [session], and the handshake that makes it the connection's one. */
interface TransportInfo {
  val name: String
  val session: Session
  /**
   * The bytes of the hello this transport sends; the peer's answer comes from
   * receiveHandshakeResponse.
   */
  val handshakeData: ByteArray
  val frameSink: Session

  /** The peer's answer to the handshake: the transport's connection state once it has left Connecting, or null. */
  suspend fun receiveHandshakeResponse(): Any?
}
