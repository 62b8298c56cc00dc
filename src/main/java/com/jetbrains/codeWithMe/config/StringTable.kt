/*
 * Fills four public constants when the class loads by unpacking packed blobs into a shared array.
 * Each unpack call writes consecutive slots from the index it is given and returns the next free
 * index, so the second call continues where the first stopped. Every char is XORed with the call's
 * key combined with a mask that repeats every seven chars.
 */
package com.jetbrains.codeWithMe.config

object StringTable {
    @JvmField
    val firstString: String

    @JvmField
    val secondString: String

    @JvmField
    val thirdString: String

    @JvmField
    val fourthString: String

    init {
        val decoded = Array(4) { "" }
        val count = unpack("", '\u0006', 23, decoded, 0)
        unpack("", '\u000b', 44, decoded, count)
        firstString = decoded[0]
        secondString = decoded[1]
        thirdString = decoded[2]
        fourthString = decoded[3]
    }

    // The first piece of a packed blob has the given length; every later piece is preceded by a char holding its length.
    private fun unpack(packed: String, firstLength: Char, key: Int, into: Array<String>, start: Int): Int {
        if (packed.isEmpty()) return start
        var count = start
        var pieceLength = firstLength.code
        // Starting at -1 lets the increment at the loop top land on 0 for the first piece, which
        // has no length prefix, and skip the length char before each later piece.
        var position = -1
        while (true) {
            position++
            val chars = packed.substring(position, position + pieceLength).toCharArray()
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 22
                    1 -> 112
                    2 -> 64
                    3 -> 14
                    4 -> 48
                    5 -> 1
                    else -> 35
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            into[count++] = String(chars).intern()
            position += pieceLength
            if (position >= packed.length) {
                return count
            }
            // The position now points at the next piece's length char.
            pieceLength = packed[position].code
        }
    }
}
