package com.intellij.platform.split.connection.network.quic

/** The QUIC peer did not answer within the idle timeout. */
class QuicTimeoutException(message: String) : Exception(message)
