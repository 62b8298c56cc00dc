/*
 * Shares one logger named after SocketConnection with code in the module.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.openapi.diagnostic.Logger

internal object SocketConnectionLoggerHolder {
  val logger: Logger = Logger.getInstance(SocketConnection::class.java)
}
