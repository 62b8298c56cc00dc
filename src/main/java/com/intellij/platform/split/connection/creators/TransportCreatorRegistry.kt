/*
 * Races all registered transport creators at once and returns the first transport whose handshake
 * reply is a connected state. connect launches one coroutine per creator on the connection
 * dispatcher scope. Each coroutine builds a transport under its own nested lifetime, waits for a
 * handshake reply and, if accepted, sends a handshake frame. A shared CompletableFuture is
 * completed by the first success, or failed once the failure count reaches the creator count, and
 * the caller waits on it under the overall timeout. Log and error texts come from a companion
 * string table that decode unmasks on first use and caches per slot.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.core.config.settings.SplitSettings
import com.intellij.platform.split.connection.core.dispatch.ConnectionDispatchers
import com.intellij.platform.split.connection.state.ConnectionState
import com.intellij.platform.split.connection.transport.protocol.frames.Frames
import com.intellij.platform.split.connection.transport.setup.errors.TransportException
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * Creators are kept in a concurrent list so they can be added while connect iterates. The lifetime
 * given here is the parent of every connection attempt made through this registry.
 */
internal class TransportCreatorRegistry(private val lifetime: Lifetime) : CreatorCollection {
  companion object {
    // Per-position masks applied while unpacking the string table.
    private val CHUNK_MASKS = intArrayOf(104, 80, 47, 93, 53, 90, 116)

    // Substitution table for the first character of an encoded string.
    private val SHIFT_TABLE = intArrayOf(
      201, 124, 208, 140, 118, 148, 88, 133, 121, 109,
      84, 196, 222, 241, 63, 153, 54, 114, 132, 243,
      136, 33, 193, 175, 6, 126, 164, 116, 15, 25,
      36, 200, 64, 100, 77, 87, 0, 161, 52, 197,
      134, 247, 62, 78, 75, 104, 48, 31, 245, 115,
      18, 215, 254, 155, 119, 158, 179, 224, 34, 89,
      79, 145, 214, 159, 239, 216, 229, 198, 251, 230,
      23, 217, 1, 234, 253, 65, 202, 226, 71, 244,
      2, 228, 45, 97, 56, 81, 113, 20, 107, 58,
      16, 19, 28, 171, 73, 129, 3, 206, 137, 61,
      168, 223, 4, 152, 5, 246, 156, 146, 112, 190,
      49, 242, 44, 105, 68, 237, 70, 50, 149, 102,
      183, 66, 86, 17, 40, 194, 139, 249, 93, 177,
      189, 210, 83, 209, 238, 111, 123, 142, 21, 57,
      8, 178, 130, 30, 165, 128, 7, 69, 211, 231,
      42, 225, 203, 38, 213, 221, 24, 174, 9, 55,
      195, 108, 43, 85, 94, 106, 90, 240, 35, 32,
      169, 59, 218, 233, 199, 252, 110, 91, 103, 96,
      22, 120, 67, 12, 27, 29, 219, 11, 47, 185,
      99, 184, 46, 13, 180, 250, 205, 255, 143, 160,
      163, 127, 76, 144, 147, 207, 82, 162, 154, 157,
      173, 212, 150, 141, 204, 95, 60, 39, 166, 170,
      51, 117, 14, 192, 125, 101, 232, 176, 186, 188,
      72, 248, 187, 138, 37, 220, 172, 80, 98, 10,
      41, 92, 167, 122, 151, 235, 227, 26, 74, 53,
      182, 191, 135, 181, 131, 236,
    )

    /**
     * Built once when the companion initialises; slots that no segment filled stay null.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Filled by decode on first use of a slot, so later calls return the cached string.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(27)

    /**
     * Shared by all registries in the process, so each connect call gets a distinct attempt id for
     * its log and error texts.
     */
    private val counter: AtomicInteger = AtomicInteger(0)

    // Splits the packed segments into length-prefixed chunks and unmasks each chunk.
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(27)
      var count = 0
      for ((packed, segmentKey) in arrayOf("" to 127, "" to 113)) {
        if (packed.isEmpty()) continue
        var position = 0
        // The first chunk of each segment has a fixed length of 21; every later chunk is preceded
        // by one character whose code gives its length. For a 30-character segment, the first
        // chunk covers 0..20, the character at 21 gives, say, 8, and the second chunk covers
        // 22..29, after which position 30 ends the loop.
        var chunkLength = 21
        while (true) {
          val chars = packed.substring(position, position + chunkLength).toCharArray()
          for (i in chars.indices) {
            // Each character is XORed with the segment key combined with a mask picked by its
            // position in the chunk, cycling through the seven CHUNK_MASKS.
            chars[i] = (chars[i].code xor (segmentKey xor CHUNK_MASKS[i % 7])).toChar()
          }
          // count runs across both segments, so slots are numbered in the order chunks appear, and
          // together the segments must yield at most 27 chunks to fit the array.
          result[count++] = String(chars).intern()
          position += chunkLength
          if (position >= packed.length) {
            break
          }
          chunkLength = packed[position].code
          position++
        }
      }
      return result
    }

    // Decodes a table entry once and caches it.
    private fun decode(slot: Int, salt: Int, key: Int): String {
      // The slot is folded with the key and a fixed constant and cut to 16 bits; an index outside
      // the table or an unfilled slot yields an empty string instead of throwing.
      val index = (slot xor key xor 0x35ee) and 0xffff
      if (encodedStrings.getOrNull(index).isNullOrEmpty()) return ""
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first encoded character picks the shift that both starting masks are
      // lowered by.
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = salt xor key
      // The even mask starts from the low byte of salt xor key and the odd mask from the next
      // byte; the subtraction wraps into 0..255, so a low byte of 10 with shift 200 gives 10 - 200
      // + 256 = 66.
      var evenMask = (mixed and 0xff) - shift
      if (evenMask < 0) {
        evenMask += 256
      }
      var oddMask = ((mixed and 0xffff) ushr 8) - shift
      if (oddMask < 0) {
        oddMask += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenMask).toChar()
          // After each character, the mask for its parity is rotated right by three bits within a
          // byte and XORed with the character just produced, so each output depends on all earlier
          // characters of the same parity.
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }

  /**
   * Registration order is kept and duplicates are allowed; connect starts one attempt per entry.
   */
  private val creators: ConcurrentList<TransportCreator> = ContainerUtil.createConcurrentList<TransportCreator>()

  fun getCreatorCount(): Int = creators.size

  /**
   * Returns a copy, so callers iterate without seeing later additions.
   */
  override fun getCreators(): List<TransportCreator> = creators.toList()

  override fun addCreator(creator: TransportCreator) {
    creators += creator
  }

  override fun addCreators(creators: List<TransportCreator>) {
    for (element in creators) {
      addCreator(element)
    }
  }

  /**
   * Matches by exact type and returns an empty list when none match.
   */
  override fun findCreators(transportType: TransportType): List<TransportCreator> = creators.filter { it.type == transportType }

  override suspend fun connect(lifetime: Lifetime): TransportInfo {
    // Long.toInt keeps only the low 32 bits, which become the key for the decode calls in this
    // method that pass it.
    val key = 136640616410762L.toInt()
    TransportLog.logger().info(decode(526901400 - 50487, 526901400 - 40706, key) + creators.size)
    // With no creators, no attempt could ever complete the future, so the call would only end on
    // timeout; failing here avoids that.
    if (creators.isEmpty()) {
      throw TransportException(decode(526901400 - 50486, -526901400 + 56526, key))
    }

    val future: CompletableFuture<TransportInfo> = CompletableFuture<TransportInfo>()

    // Nested in the registry's lifetime, so terminating either the registry or the caller's
    // lifetime, through the handler below, ends every attempt of this connection.
    val createdLifetime = this.lifetime.createNested()
    val attemptId = counter.getAndIncrement()
    val connectionName = decode(526901400 - 50485, -526901400 + 34226, key) + attemptId

    lifetime.onTermination {
      TransportLog.logger().let { logger ->
        if (logger.isDebugEnabled) {
          logger.debug(connectionName + decode(-1314107820 - 612, -1314107820 - 17484, 86671125937672L.toInt()), null)
        }
      }
      createdLifetime.terminate()
    }

    val terminatedCount = AtomicInteger(0)
    // Iterates a snapshot, so creators added during connect get no attempt in this call.
    for (creator in creators.toList()) {
      val attemptName = decode(526901400 - 50476, -526901400 + 56128, key) + creator.type.stringId +
                        decode(526901400 - 50475, -526901400 + 57295, key) + attemptId
      TransportLog.logger().let { logger ->
        if (logger.isDebugEnabled) {
          logger.debug(attemptName + decode(526901400 - 50474, -526901400 + 51863, key) + creator.name, null)
        }
      }
      // Each attempt runs in its own coroutine, so a slow creator does not delay the others;
      // connect waits on the future, not on these coroutines.
      ConnectionDispatchers.instance.scope.launch(ConnectionDispatchers.context) {
        val attemptLifetime = createdLifetime.createNested()
        // Once every creator has failed, the connection fails as a whole.
        val onAttemptFailed = {
          val failureKey = 90113644896292L.toInt()
          TransportLog.logger().let { logger ->
            if (logger.isDebugEnabled) {
              logger.debug(attemptName + decode(936101940 - 45655, 936101940 - 35058, failureKey) + creator.name, null)
            }
          }
          val terminated = terminatedCount.incrementAndGet()
          attemptLifetime.terminate(true)
          if (terminated == creators.size) {
            // Only the attempt that raises the count to the number of creators fails the future; a
            // failure after another attempt already succeeded finds the future complete and has no
            // effect.
            future.completeExceptionally(TransportException(
              connectionName + decode(936101940 - 45666, -936101940 + 26932, failureKey) + creators.size +
              decode(936101940 - 45665, -936101940 + 21897, failureKey) + attemptId +
              decode(936101940 - 45668, 936101940 - 50577, failureKey)))
          }
        }
        val transportInfo = creator.createTransport(attemptLifetime)
        if (isTransportReady(attemptName, transportInfo)) {
          attachTransport(attemptName, transportInfo)
          // The first success completes the future and later successes do not replace it; their
          // attempt lifetimes stay open until the connection lifetime ends.
          future.complete(transportInfo)
        }
        else {
          onAttemptFailed()
        }
      }
    }

    val timeout = SplitSettings.getSettings().timeout
    TransportLog.logger().info(connectionName + decode(526901400 - 50473, 526901400 - 49020, key) + timeout +
                               decode(526901400 - 50480, -526901400 + 45278, key))

    // A timeout becomes an IllegalStateException from error, distinct from the TransportException
    // raised when every creator fails.
    val transport = withTimeoutOrNull(timeout) {
      future.await()
    } ?: error(decode(526901400 - 50479, -526901400 + 51201, key) + timeout)

    TransportLog.logger().info(connectionName + decode(526901400 - 50478, -526901400 + 44627, key) + transport.name)
    return transport
  }

  private fun attachTransport(attemptName: String, transportInfo: TransportInfo) {
    TransportLog.logger().info(attemptName + decode(1757648700 - 58010, -1757648700 + 60567, 22735019475292L.toInt()) + transportInfo.name)
    // Runs only after isTransportReady accepted a handshake reply, so the handshake frame goes out
    // on a transport that already reported itself connected.
    transportInfo.frameSink.send(Frames.createHandshake(transportInfo.handshakeData))
  }

  /**
   * Waits for the transport's handshake response within the attempt timeout.
   * @return false when no response came in time or the response is not a connection state.
   */
  private suspend fun isTransportReady(attemptName: String, transportInfo: TransportInfo): Boolean {
    val key = 59553953175786L.toInt()
    // This is the per-attempt timeout, separate from the overall connection timeout read in
    // connect.
    val timeout = SplitSettings.getAttemptSettings().timeout

    TransportLog.logger().info(attemptName + decode(-63306810 - 38577, -63306810 - 41489, key) + transportInfo.name +
                               decode(-63306810 - 38576, 63306810 + 50887, key) + timeout)
    val response = withTimeoutOrNull(timeout) {
      transportInfo.receiveHandshakeResponse()
    }

    if (response == null) {
      TransportLog.logger().let { logger ->
        if (logger.isDebugEnabled) {
          logger.debug(attemptName + decode(-63306810 - 38575, 63306810 + 47570, key) + timeout, null)
        }
      }

      return false
    }

    // Any other reply type is logged as a warning and counts as a failed attempt.
    if (response !is ConnectionState) {
      TransportLog.logger().warn(attemptName + decode(-63306810 - 38582, -63306810 - 65241, key) + response)
      return false
    }

    // A ConnectionState that is not connected also fails the attempt, through onAttemptFailed in
    // connect.
    return response.isConnected()
  }
}
