package com.intellij.platform.split.connection.transport.setup.errors

/** No transport could be set up. */
class TransportException(message: String) : Exception(message)
