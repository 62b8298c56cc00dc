/*
 * Keeps a TURN allocation and its channel bindings refreshed on a coroutine until a lifetime ends.
 * keepAlive sets the client's keep-alive flag. On each pass it waits refreshDelay, fetches the
 * active allocation, refreshes the allocation if it asks for it, and rebinds every channel that
 * asks for it. Log text comes from a companion table of packed strings that is unpacked when the
 * class loads, then decoded per entry on first use and cached. Errors inside a pass are logged and
 * the loop goes on, while errors outside a pass end the call.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress

class KeepAliveLoop(
  private val turnClient: TurnClient,
  private val lifetime: Lifetime,
  private val refreshDelay: Long,
) {
  // Decodes an entry of the packed string table once and caches the result
  @Suppress("SameParameterValue")
  private fun decryptString(id: Int, seed: Int, key: Int): String {
    // The id is xored with key and 0xf7c and masked to 16 bits, so any id lands in 0..65535. An
    // index past the table end, or one holding a null or empty slot, returns early through
    // getOrNull.
    val index = (id xor key xor 0xf7c) and 0xffff
    if (encodedStrings.getOrNull(index).isNullOrEmpty()) return ""
    // A cached entry is returned at once, so each index is decoded at most once per stored result.
    decryptedStrings[index]?.let { return it }
    val chars = encodedStrings[index]!!.toCharArray()
    // The low byte of the first char picks a shift from KEY_PERMUTATION. That shift is subtracted
    // from the low byte and the second byte of seed xor key, wrapping into 0..255, so a low byte
    // of 10 with shift 30 gives -20 + 256 = 236.
    val shift = KEY_PERMUTATION[chars[0].code and 0xff]
    val mixed = seed xor key
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) {
      oddKey += 256
    }
    // Even and odd positions use separate running keys. After each char is xored, its key is
    // rotated right by 3 within 8 bits and xored with the decoded char, so each output depends on
    // earlier chars of the same parity.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    val decrypted = String(chars).intern()
    decryptedStrings[index] = decrypted
    return decrypted
  }

  suspend fun keepAlive() {
    try {
      // The flag is set before the first pass, and nothing in this method clears it.
      turnClient.isKeepAliveThreadRunning.set(true)
      TurnClient.logger.info(decryptString(-1878435752, 1878457023, STRING_KEY.toInt()))

      // The lifetime is checked only before each delay, so if it ends during the wait, one more
      // pass still runs.
      while (lifetime.isAlive) {
        delay(refreshDelay)

        TurnClient.logger.debug { decryptString(-1878435751, 1878445196, STRING_KEY.toInt()) }

        // A null allocation or an ended allocation skips the rest of the pass without leaving the
        // loop, so polling continues.
        val allocation = turnClient.getActiveAllocationOrNull()

        TurnClient.logger.debug {
          decryptString(-1878435750, 1878425725, STRING_KEY.toInt()) + allocation?.relayedAddress
        }

        if (allocation == null) {
          TurnClient.logger.info(decryptString(-1878435749, 1878427128, STRING_KEY.toInt()))
          continue
        }
        // Skip allocations whose lifetime has already ended
        if (allocation.lifetime.isNotAlive) {
          TurnClient.logger.info(decryptString(-1878435748, 1878441797, STRING_KEY.toInt()))
          continue
        }

        // This inner try keeps a failed refresh or bind from ending the loop, and TurnError is
        // caught first so it gets its own message.
        try {
          // Check if allocation needs refresh
          if (allocation.isRefreshRequired) {
            turnClient.refreshAllocation()
          }

          TurnClient.logger.debug { decryptString(-1878435747, 1878428840, STRING_KEY.toInt()) }

          // Refresh channels
          for (channel in turnClient.socket.peersByChannel.values) {
            if (channel.isRefreshRequired) {
              val channelNumber = channel.channelNumber
              val peerAddress = TransportAddress(channel.peerAddress, Transport.UDP)
              turnClient.channelBind(channelNumber, peerAddress)
            }
          }
        }
        catch (e: TurnError) {
          TurnClient.logger.error(decryptString(-1878435745, -1878436438, STRING_KEY.toInt()) + e.message, e)
        }
        catch (e: Throwable) {
          TurnClient.logger.error(decryptString(-1878435760, 1878428387, STRING_KEY.toInt()) + e.message, e)
        }
      }
      // This line is reached only when the lifetime ends the loop normally, and the handlers below
      // log and return without rethrowing.
      TurnClient.logger.info(decryptString(-1878435759, 1878443236, STRING_KEY.toInt()))
    }
    catch (e: InterruptedException) {
      TurnClient.logger.info(decryptString(-1878435758, -1878434676, STRING_KEY.toInt()))
    }
    catch (e: CancellationException) {
      TurnClient.logger.info(decryptString(-1878435757, 1878427540, STRING_KEY.toInt()))
    }
    catch (e: Throwable) {
      TurnClient.logger.error(decryptString(-1878435756, 1878433864, STRING_KEY.toInt()) + e.message, e)
    }
  }

  companion object {
    /**
     * toInt keeps only the low 32 bits of this constant when it is passed as key.
     */
    private const val STRING_KEY = 119673090299684L

    /**
     * These masks are cycled by char position with period 7 during unpacking.
     */
    private val CHAR_MASKS = intArrayOf(26, 18, 2, 8, 80, 83, 113)

    private val KEY_PERMUTATION = intArrayOf(
      151, 4, 33, 38, 112, 21, 120, 248, 91, 208, 212, 54, 131, 228, 29, 103,
      251, 174, 127, 224, 108, 81, 211, 107, 150, 5, 145, 51, 50, 247, 74, 213,
      10, 79, 84, 28, 235, 59, 105, 68, 36, 164, 32, 56, 100, 204, 49, 24,
      147, 144, 83, 197, 232, 61, 183, 175, 210, 15, 176, 167, 122, 13, 139, 234,
      141, 138, 98, 255, 40, 26, 246, 198, 123, 124, 27, 242, 86, 35, 170, 82,
      158, 161, 67, 70, 245, 156, 60, 202, 149, 102, 62, 148, 22, 230, 179, 217,
      116, 238, 45, 52, 47, 194, 69, 8, 31, 53, 78, 185, 240, 135, 55, 111,
      101, 163, 239, 41, 188, 3, 19, 104, 249, 154, 121, 168, 65, 219, 134, 39,
      63, 94, 173, 114, 140, 237, 209, 97, 115, 143, 2, 77, 241, 203, 58, 146,
      11, 190, 136, 165, 44, 9, 30, 110, 1, 18, 92, 99, 87, 152, 229, 20,
      162, 243, 125, 216, 48, 191, 155, 12, 159, 195, 90, 109, 178, 113, 76, 186,
      199, 254, 171, 244, 200, 207, 34, 93, 142, 96, 206, 46, 72, 57, 6, 117,
      16, 215, 80, 236, 180, 220, 214, 133, 221, 118, 37, 14, 196, 226, 106, 233,
      153, 64, 85, 17, 42, 177, 223, 119, 66, 43, 130, 172, 0, 23, 253, 89,
      126, 205, 132, 250, 25, 187, 182, 88, 157, 193, 160, 128, 137, 95, 252, 73,
      192, 181, 75, 231, 189, 7, 184, 218, 225, 169, 222, 201, 166, 227, 71, 129,
    )

    private val encodedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // Both arrays have 14 slots, and decryptedStrings holds the cached result for each slot of
      // encodedStrings.
      val strings = arrayOfNulls<String>(14)
      var count = 0
      // Two packed blocks of length-prefixed entries, each with its own xor key
      count = unpackStrings("", '8'.code, 6, strings, count)
      unpackStrings("", '='.code, 39, strings, count)
      encodedStrings = strings
      decryptedStrings = arrayOfNulls(14)
    }

    /**
     * The first entry's length is firstLength, and each later entry is preceded by one char whose
     * code is its length. Each char is xored with key xor CHAR_MASKS[i % 7]. An empty block
     * returns start unchanged, and a zero-length entry would fail on chars[0].
     */
    private fun unpackStrings(block: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      if (block.isEmpty()) return start
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        val chars = block.substring(position, position + length).toCharArray()
        var i = 0
        do {
          chars[i] = (chars[i].code xor (key xor CHAR_MASKS[i % 7])).toChar()
          i++
        }
        while (i < chars.size)
        target[count++] = String(chars).intern()
        position += length
        if (position >= block.length) {
          return count
        }
        length = block[position].code
        position++
      }
    }
  }
}
