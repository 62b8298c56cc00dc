/*
 * Shares one logger named after SocketListener with code in the module.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.openapi.diagnostic.Logger

internal object SocketListenerLoggerHolder {
  val logger: Logger = Logger.getInstance(SocketListener::class.java)
}
