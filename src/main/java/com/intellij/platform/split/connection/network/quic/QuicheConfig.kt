/*
 * Creates one native quiche config and sets its idle timeout and ALPN list, throwing IOException
 * when quiche refuses.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.quic.QuicheCommon.assertQuicheError
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toNativeSize
import com.sun.jna.Pointer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Duration

/** A native `quiche_config` for one connection. */
class QuicheConfig {
  /**
   * Allocated on construction; a null pointer from quiche becomes an IOException.
   */
  val pointer: Pointer = Quiche.library.quiche_config_new(QUICHE_PROTOCOL_VERSION) ?: throw IOException("quiche_config_new failed")

  fun setCommonSensibleOptions(idleTimeout: Duration) {
    // quiche takes milliseconds, e.g. Duration.ofSeconds(10) becomes 10000.
    Quiche.library.quiche_config_set_max_idle_timeout(pointer, idleTimeout.toMillis())
  }

  /** Sets the ALPN protocols, sent in wire format (each name prefixed by its length). */
  fun setSupportedProtocols(vararg protocols: String) {
    val wire = ByteArrayOutputStream()
    for (protocol in protocols) {
      val bytes = protocol.toByteArray()
      // The length goes in one byte, so longer names cannot be encoded. For example, "h3" is
      // written as 2, 'h', '3'.
      require(bytes.size <= 255) { "ALPN name too long: $protocol" }
      wire.write(bytes.size)
      wire.write(bytes)
    }
    val protos = wire.toByteArray()
    assertQuicheError("quiche_config_set_application_protos", Quiche.library.quiche_config_set_application_protos(pointer, protos, protos.size.toNativeSize()).toLong())
  }

  private companion object {
    const val QUICHE_PROTOCOL_VERSION = 1
  }
}
