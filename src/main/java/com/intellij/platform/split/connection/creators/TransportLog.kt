package com.intellij.platform.split.connection.creators

import com.intellij.openapi.diagnostic.Logger

/** The logger of transport creation. */
object TransportLog {
  private val logger = Logger.getInstance(TransportLog::class.java)

  /**
   * One shared logger, so all transport creation logs under the TransportLog category.
   */
  fun logger(): Logger = logger
}
