/*
 * Holds a serializable client connection configuration (names, client and JRE URIs, launcher,
 * connection flags, VM options, platforms, build number and guard) and renders it as text.
 * toString interleaves each property with strings returned by decryptString. decryptString looks
 * up a slot in the table built by unpackStrings and caches each decoded result. The companion's
 * properties must initialise in declaration order, because unpackStrings reads CHUNK_MASKS.
 */
package com.jetbrains.codeWithMe.config

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization has no built-in URI serializer, so both URI properties name UriSerializer.
 * Properties with defaults may be absent from the input, while name, clientUrl, jreUrl, flags and
 * platforms are required.
 */
@Serializable
data class ClientConfig(
  val name: String,
  val shortName: String? = null,

  @Serializable(with = UriSerializer::class)
  val clientUrl: URI,

  @Serializable(with = UriSerializer::class)
  val jreUrl: URI,

  val launcher: Launcher? = null,

  val flags: Set<ConnectionFlag>,

  val vmOptions: String? = null,

  val platforms: List<Platform>,

  val buildNumber: Int? = null,

  val guard: Guard? = null,
) {
  override fun toString(): String {
    // toInt keeps only the low 32 bits of the literal, and this same key goes to every
    // decryptString call, so the slot and masks all derive from it.
    val key = 54608547293215L.toInt()
    // Each piece passes its own id and so reads its own slot; a null property shows up as "null"
    // in the concatenation.
    return decryptString(1961855760 + 2517, 1961855760 + 15834, key) + name +
      decryptString(1961855760 + 2516, 1961855760 + 17014, key) + shortName +
      decryptString(1961855760 + 2515, 1961855760 + 22688, key) + clientUrl +
      decryptString(1961855760 + 2514, -1961855760 - 29068, key) + jreUrl +
      decryptString(1961855760 + 2513, -1961855760 - -1179, key) + launcher +
      decryptString(1961855760 + 2512, -1961855760 - 14438, key) + flags +
      decryptString(1961855760 + 2543, -1961855760 - 3166, key) + vmOptions +
      decryptString(1961855760 + 2542, 1961855760 + 1490, key) + platforms +
      decryptString(1961855760 + 2541, -1961855760 - 12347, key) + buildNumber +
      decryptString(1961855760 + 2540, -1961855760 - 24956, key) + guard + ""
  }

  internal companion object {
    /**
     * Declared before encryptedStrings because companion properties initialise top to bottom and
     * unpackStrings reads this array.
     */
    private val CHUNK_MASKS = intArrayOf(46, 57, 89, 56, 117, 115, 79)
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Same size as the unpacked table, so any slot that passes the getOrNull check in
     * decryptString also indexes this cache.
     */
    private val decryptedStrings = arrayOfNulls<String>(23)
    private val SWITCH_VALUES = intArrayOf(220, 106, 226, 99, 11, 9, 178, 189, 126, 33, 208, 196, 163, 13, 134, 117, 129, 27, 5, 146, 79, 161, 128, 217, 191, 22, 166, 1, 65, 222, 223, 55, 201, 88, 186, 59, 26, 40, 144, 188, 149, 3, 209, 239, 15, 228, 37, 127, 113, 227, 157, 95, 81, 48, 245, 104, 210, 170, 225, 80, 238, 246, 61, 179, 212, 20, 97, 45, 69, 187, 18, 0, 122, 84, 90, 102, 101, 103, 64, 211, 67, 46, 229, 100, 34, 107, 195, 218, 21, 120, 135, 177, 194, 39, 4, 160, 93, 140, 224, 231, 89, 182, 114, 19, 193, 236, 150, 207, 62, 153, 85, 124, 41, 142, 32, 249, 111, 12, 76, 244, 63, 192, 168, 56, 132, 118, 131, 221, 98, 28, 213, 23, 54, 216, 203, 86, 141, 167, 205, 237, 183, 72, 181, 73, 151, 43, 116, 214, 25, 6, 155, 145, 169, 83, 199, 162, 235, 139, 255, 200, 154, 66, 35, 240, 171, 184, 232, 36, 242, 148, 125, 115, 215, 173, 147, 248, 243, 38, 31, 74, 158, 138, 252, 16, 78, 70, 42, 47, 230, 60, 247, 30, 108, 219, 92, 250, 159, 2, 24, 17, 233, 190, 204, 10, 253, 185, 133, 82, 75, 172, 94, 143, 198, 110, 119, 180, 91, 58, 156, 68, 123, 8, 53, 44, 51, 165, 96, 7, 50, 175, 71, 202, 109, 241, 29, 164, 57, 87, 152, 112, 206, 251, 137, 14, 77, 136, 49, 121, 174, 130, 176, 234, 197, 52, 105, 254)

    // Splits two packed blocks into length-prefixed chunks, each XOR-masked with its block key
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(23)
      var count = 0
      var packed = ""
      var chunkLength = 9
      var blockKey = 11
      var lastBlock = false
      var pos = -1
      while (true) {
        if (packed.isEmpty()) break
        pos++
        val chars = packed.substring(pos, pos + chunkLength).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (blockKey xor CHUNK_MASKS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        pos += chunkLength
        if (pos < packed.length) {
          chunkLength = packed[pos].code
          continue
        }
        if (lastBlock) break
        packed = ""
        chunkLength = 6
        blockKey = 37
        pos = -1
        lastBlock = true
      }
      return strings
    }

    @Suppress("SENSELESS_COMPARISON")
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // Infix operators apply left to right, so this is ((id xor key) xor -17168) and 65535, a
      // slot in 0..65535, and getOrNull yields null for any slot beyond the table.
      val slot = id xor key xor -17168 and 65535
      // Missing or empty entries give "" and are never cached.
      if (encryptedStrings.getOrNull(slot).isNullOrEmpty()) return ""
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The first character's low byte picks one of the 256 table entries, which is subtracted
        // from both starting masks.
        val shift = SWITCH_VALUES[chars[0].code and 255]
        // Even positions start from the low byte of seed xor key and odd positions from the next
        // byte up; a negative difference wraps by adding 256, so 10 - 30 = -20 becomes 236.
        var evenMask = (seed xor key and 255) - shift
        if (evenMask < 0) evenMask += 256
        var oddMask = (seed xor key and 65535 ushr 8) - shift
        if (oddMask < 0) oddMask += 256
        run {
          var pos = 0
          while (pos < chars.size) {
            val c = chars[pos]
            if (pos % 2 == 0) {
              chars[pos] = (c.code xor evenMask).toChar()
              // shl 5 or ushr 3 followed by and 255 rotates the byte left by 5 and mixes in the
              // just-decoded char. For example, mask 1 rotates to 32, and xor with a decoded 65
              // gives 97, so each output depends on every earlier one of the same parity.
              evenMask = evenMask shl 5 or (evenMask ushr 3) xor chars[pos].code and 255
            } else {
              chars[pos] = (c.code xor oddMask).toChar()
              oddMask = oddMask shl 5 or (oddMask ushr 3) xor chars[pos].code and 255
            }
            pos++
          }
        }
        // Interned and stored, so later calls for the same slot skip decoding.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
