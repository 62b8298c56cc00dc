package com.intellij.platform.split.connection.buffer.frame

import java.nio.ByteBuffer

/** The hello a transport sends first, carrying its handshake [data]. */
class HandshakeFrame(private val data: ByteArray) : TransportFrame {
  /**
   * One tag byte followed by the raw data; empty data gives a one-byte body.
   */
  override val buffer: ByteBuffer
    get() = ByteBuffer.allocate(1 + data.size).put(FrameFactory.HANDSHAKE).put(data).flip()
}
