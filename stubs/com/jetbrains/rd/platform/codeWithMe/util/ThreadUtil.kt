// Stand-in for the rd ThreadUtil: joins a thread, interrupting it only when it does not end in time.
package com.jetbrains.rd.platform.codeWithMe.util

object ThreadUtil {
  private const val GRACE_MILLIS = 1000L
  private const val AFTER_INTERRUPT_MILLIS = 1000L

  fun gracefullyJoinThread(thread: Thread) {
    if (thread === Thread.currentThread()) return
    try {
      thread.join(GRACE_MILLIS)
      if (thread.isAlive) {
        thread.interrupt()
        thread.join(AFTER_INTERRUPT_MILLIS)
      }
    }
    catch (e: InterruptedException) {
      Thread.currentThread().interrupt()
    }
  }
}
