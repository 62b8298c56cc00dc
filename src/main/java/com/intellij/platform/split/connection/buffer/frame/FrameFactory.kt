package com.intellij.platform.split.connection.buffer.frame

import java.nio.ByteBuffer

object FrameFactory {
  /**
   * The tag is the first body byte and both ends must agree on it, so these values cannot be
   * renumbered.
   */
  internal const val DATA: Byte = 1
  internal const val ACK: Byte = 2
  internal const val HANDSHAKE: Byte = 3

  /** Reads a frame back from its body; it keeps copies only, as [buffer] may be overwritten by the next read. */
  fun create(buffer: ByteBuffer): Frame {
    // An unknown tag throws IllegalArgumentException; a body shorter than its fixed fields throws
    // BufferUnderflowException.
    return when (val tag = buffer.get()) {
      DATA -> DataFrame(buffer.int, buffer.int, remainingBytes(buffer))
      ACK -> AckFrame(buffer.int)
      HANDSHAKE -> HandshakeFrame(remainingBytes(buffer))
      else -> throw IllegalArgumentException("Unknown frame type $tag")
    }
  }

  fun create(receivedNumber: Int): AckFrame = AckFrame(receivedNumber)

  fun createHandshake(data: ByteArray): HandshakeFrame = HandshakeFrame(data)

  private fun remainingBytes(buffer: ByteBuffer): ByteArray = ByteArray(buffer.remaining()).also { buffer.get(it) }
}
