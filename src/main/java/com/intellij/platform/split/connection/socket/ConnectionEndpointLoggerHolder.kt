/*
 * Holds one logger registered under the ConnectionEndpoint class name.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.openapi.diagnostic.Logger

internal object ConnectionEndpointLoggerHolder {
  private val logger: Logger = Logger.getInstance(ConnectionEndpoint::class.java)
}
