// Stand-in for the rd channel helpers: full reads and writes over (possibly non-blocking) NIO channels.
package com.jetbrains.rd.platform.util

import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel
import java.nio.channels.WritableByteChannel

/** Answers the remaining bytes and consumes them (the position moves to the limit). */
fun ByteBuffer.copyRemaining(): ByteArray = ByteArray(remaining()).also { get(it) }

/** Reads until [buffer] is full; answers false at end of stream. */
fun ReadableByteChannel.readAll(buffer: ByteBuffer): Boolean {
  var idle = 0
  while (buffer.hasRemaining()) {
    val read = read(buffer)
    if (read < 0) return false
    idle = if (read == 0) pause(idle) else 0
  }
  return true
}

/** Writes until [buffer] is empty; answers false when the channel closes first. */
fun WritableByteChannel.writeAll(buffer: ByteBuffer): Boolean {
  var idle = 0
  while (buffer.hasRemaining()) {
    val written = write(buffer)
    if (written < 0) return false
    if (written == 0) {
      if (!isOpen) return false
      idle = pause(idle)
    }
    else {
      idle = 0
    }
  }
  return true
}

/** Waits a little for a non-blocking channel that made no progress: yields first, then sleeps. */
private fun pause(idle: Int): Int {
  if (idle < 100) Thread.yield() else Thread.sleep(1)
  return idle + 1
}
