package com.intellij.platform.split.connection.buffer.frame

import java.nio.ByteBuffer

/** Payload [bytes] numbered [number], carrying the last number the sender has received from its peer. */
class DataFrame(val number: Int, val confirmedNumber: Int, val bytes: ByteArray) : Frame {
  val size: Int
    get() = bytes.size

  /**
   * Nine header bytes (tag, then number and confirmedNumber as big-endian ints) before the
   * payload; a 3-byte payload gives a 12-byte body.
   */
  override val buffer: ByteBuffer
    get() = ByteBuffer.allocate(9 + size).put(FrameFactory.DATA).putInt(number).putInt(confirmedNumber).put(bytes).flip()

  override fun toString(): String = "DataFrame(number=$number, confirmedNumber=$confirmedNumber, size=$size)"
}
