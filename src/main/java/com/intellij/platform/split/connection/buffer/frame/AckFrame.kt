package com.intellij.platform.split.connection.buffer.frame

import java.nio.ByteBuffer

/** Tells the peer the last data number received, so it can drop what is confirmed and resend the rest. */
data class AckFrame(val confirmedNumber: Int) : ControlFrame {
  /**
   * Five bytes: the ACK tag, then confirmedNumber as a big-endian int.
   */
  override val buffer: ByteBuffer
    get() = ByteBuffer.allocate(5).put(FrameFactory.ACK).putInt(confirmedNumber).flip()
}
