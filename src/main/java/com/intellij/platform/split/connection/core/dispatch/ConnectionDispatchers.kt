package com.intellij.platform.split.connection.core.dispatch

import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/** Where connection attempts run: one attempt failing neither stops the others nor the [scope]. */
class ConnectionDispatchers private constructor() {
  /**
   * SupervisorJob keeps one failing child from cancelling its siblings; uncaught failures are only
   * logged as warnings.
   */
  val scope: CoroutineScope = CoroutineScope(SupervisorJob() + CoroutineExceptionHandler { _, e -> LOG.warn(e) })

  companion object {
    private val LOG = Logger.getInstance(ConnectionDispatchers::class.java)

    // The private constructor allows only this one instance, so all attempts share one scope.
    val instance: ConnectionDispatchers = ConnectionDispatchers()

    /** Attempts block on sockets, so they run on the IO dispatcher. */
    val context: CoroutineContext = Dispatchers.IO
  }
}
