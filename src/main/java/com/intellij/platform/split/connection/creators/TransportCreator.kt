package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.TransportType
import com.jetbrains.rd.util.lifetime.Lifetime

/** Builds one transport of [type]; the transport lives as long as the given lifetime. */
interface TransportCreator {
  /**
   * Several creators may share a type, which is why findCreators returns a list.
   */
  val type: TransportType
  val name: String

  suspend fun createTransport(lifetime: Lifetime): TransportInfo
}
