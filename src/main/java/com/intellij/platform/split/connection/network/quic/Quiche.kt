package com.intellij.platform.split.connection.network.quic

import com.jetbrains.quiche.stubs.QuicheLibrary
import com.sun.jna.Native

/** The native quiche library, found on `jna.library.path`. */
object Quiche {
  /**
   * Loaded when Quiche is first used; a missing library makes that first use fail.
   */
  val library: QuicheLibrary = Native.load("quiche", QuicheLibrary::class.java)
}
