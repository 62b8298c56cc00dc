// Stand-in for the platform Logger: levelled logging written through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level
import kotlin.coroutines.cancellation.CancellationException

abstract class Logger {
  abstract val isTraceEnabled: Boolean
  abstract val isDebugEnabled: Boolean

  abstract fun trace(message: String)
  abstract fun debug(message: String)
  abstract fun debug(message: String, t: Throwable?)
  abstract fun info(message: String)
  abstract fun warn(message: String)
  abstract fun warn(message: String, t: Throwable?)
  abstract fun warn(t: Throwable)
  abstract fun error(message: String)

  /** Logs at the severe level; does not throw. */
  abstract fun error(message: String, t: Throwable?)

  companion object {
    @JvmStatic
    fun getInstance(cls: Class<*>): Logger = JulLogger(java.util.logging.Logger.getLogger(cls.name))
  }
}

private class JulLogger(private val jul: java.util.logging.Logger) : Logger() {
  override val isTraceEnabled: Boolean get() = jul.isLoggable(Level.FINER)
  override val isDebugEnabled: Boolean get() = jul.isLoggable(Level.FINE)

  override fun trace(message: String) = jul.log(Level.FINER, message)
  override fun debug(message: String) = jul.log(Level.FINE, message)
  override fun debug(message: String, t: Throwable?) = jul.log(Level.FINE, message, t)
  override fun info(message: String) = jul.log(Level.INFO, message)
  override fun warn(message: String) = jul.log(Level.WARNING, message)
  override fun warn(message: String, t: Throwable?) = jul.log(Level.WARNING, message, t)
  override fun warn(t: Throwable) = jul.log(Level.WARNING, t.toString(), t)
  override fun error(message: String) = jul.log(Level.SEVERE, message)
  override fun error(message: String, t: Throwable?) = jul.log(Level.SEVERE, message, t)
}

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) trace(lazyMessage())
}

/** Answers the value, or logs the failure and answers null; a cancellation is rethrown. */
fun <T> Result<T>.getOrLogException(logger: Logger): T? = getOrElse { t ->
  if (t is CancellationException) throw t
  logger.error(t.toString(), t)
  null
}
