package com.intellij.platform.split.connection.buffer.frame

import java.nio.ByteBuffer

/** A unit sent over a connection; [buffer] holds its body: a type tag and the frame's fields. */
interface Frame {
  /**
   * The shown frames build a fresh buffer on each get, flipped so reading starts at the tag.
   */
  val buffer: ByteBuffer
}

/** A frame the reliable layer exchanges about its own state, such as an acknowledgement. */
interface ControlFrame : Frame

/** A frame that belongs to the transport itself; the reliable layer skips it. */
interface TransportFrame : Frame
