/*
 * Maps quiche's negative error codes to names, turns them into IOExceptions, and converts booleans
 * and sizes for the JNA calls.
 */
package com.intellij.platform.split.connection.network.quic

import com.ochafik.lang.jnaerator.runtime.NativeSize
import java.io.IOException

object QuicheCommon {
  /** quiche's error codes, from `QUICHE_ERR_DONE` (-1) down. */
  private val errorNames = arrayOf(
    "DONE", "BUFFER_TOO_SHORT", "UNKNOWN_VERSION", "INVALID_FRAME", "INVALID_PACKET", "INVALID_STATE", "INVALID_STREAM_STATE",
    "INVALID_TRANSPORT_PARAM", "CRYPTO_FAIL", "TLS_FAIL", "FLOW_CONTROL", "STREAM_LIMIT", "FINAL_SIZE", "CONGESTION_CONTROL",
    "STREAM_STOPPED", "STREAM_RESET",
  )

  /**
   * Code -1 gives index 0, DONE; -3 gives UNKNOWN_VERSION; zero, positive or lower codes give
   * UNKNOWN(code).
   */
  fun getQuicheErrorName(code: Int): String = errorNames.getOrNull(-code - 1) ?: "UNKNOWN($code)"

  /** Throws when [result] is a quiche error code (negative). */
  fun assertQuicheError(message: String, result: Long) {
    if (result < 0) {
      throw IOException("$message quiche error ${getQuicheErrorName(result.toInt())}")
    }
  }

  /**
   * Matches only -1, the DONE code.
   */
  val Long.isQuicheErrDone: Boolean
    get() = this == -1L

  /**
   * Any nonzero byte counts as true.
   */
  fun Byte.toBoolean(): Boolean = this != 0.toByte()

  fun Boolean.toByte(): Byte = if (this) 1 else 0

  fun Int.toNativeSize(): NativeSize = NativeSize(toLong())
}
