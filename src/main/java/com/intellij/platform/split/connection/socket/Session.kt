package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.buffer.frame.ControlFrame
import com.intellij.platform.split.connection.buffer.frame.Frame

/** The frame link the reliable layer sends on and reads control frames from. */
interface Session {
  fun isConnected(): Boolean

  /**
   * Suspends, and yields only control frames, unlike [send], which accepts any [Frame].
   */
  suspend fun receive(): ControlFrame

  fun send(frame: Frame)
}
