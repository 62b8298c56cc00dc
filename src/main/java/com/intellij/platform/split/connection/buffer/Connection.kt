/*
 * Declares how the buffer layer drives one connection: writing frames, subscribing to frames and
 * errors for a lifetime, and awaiting control frames.
 */
package com.intellij.platform.split.connection.buffer

import com.intellij.platform.split.connection.buffer.frame.ControlFrame
import com.intellij.platform.split.connection.buffer.frame.Frame
import com.jetbrains.rd.util.lifetime.Lifetime

internal interface Connection {
  fun writeFrame(frame: Frame)

  fun onFrame(lifetime: Lifetime, predicate: (Frame) -> Boolean, handler: (Frame) -> Unit)

  fun onError(lifetime: Lifetime, handler: (Throwable) -> Unit)

  fun start()

  suspend fun receive(): ControlFrame

  fun startReading()
}
