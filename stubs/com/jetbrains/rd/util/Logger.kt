// Stand-in for the rd logger and its default error logger, writing through java.util.logging.
package com.jetbrains.rd.util

import java.util.logging.Level

interface Logger {
  fun log(level: Level, message: Any?, throwable: Throwable?)
}

private class JulLogger(name: String) : Logger {
  private val jul = java.util.logging.Logger.getLogger(name)

  override fun log(level: Level, message: Any?, throwable: Throwable?) {
    jul.log(level, message?.toString() ?: "", throwable)
  }
}

object RdDefaultErrorLoggerHolder {
  val defaultErrorLogger: Logger = JulLogger("rd.default.error")
}

fun Logger.error(message: Any?, throwable: Throwable? = null) {
  log(Level.SEVERE, message, throwable)
}
