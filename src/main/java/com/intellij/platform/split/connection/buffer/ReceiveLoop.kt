/*
 * Runs a receive loop for a FrameConnection: it reads frames with readFrame and passes each one to
 * sendFrame until the coroutine scope is cancelled, the channel closes, readFrame returns null, or
 * an exception ends it. Each way the loop ends is logged with a message built from a string table
 * that is unpacked at startup and decoded on first use. After the loop, three channels are closed
 * in a fixed order: the connection channel, then frameChannel, then errorChannel.
 */
package com.intellij.platform.split.connection.buffer

import com.intellij.openapi.diagnostic.Logger
import tlschannel.NeedsReadException
import java.io.IOException
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal object ReceiveLoop {
    // per-character keys used when unpacking the encoded string table
    private val charKeys = intArrayOf(1, 124, 86, 96, 27, 110, 30)

    // key offsets selected by the first character of an encoded string
    private val keyTable = intArrayOf(
        131, 71, 135, 181, 100, 219, 60, 229, 3, 92,
        51, 188, 226, 14, 152, 173, 44, 199, 83, 160,
        215, 119, 205, 47, 163, 253, 58, 82, 230, 38,
        142, 95, 212, 125, 192, 247, 153, 218, 10, 143,
        156, 236, 9, 99, 191, 175, 172, 40, 254, 165,
        70, 180, 231, 220, 252, 210, 179, 248, 195, 132,
        118, 39, 243, 244, 198, 29, 146, 7, 77, 69,
        178, 110, 116, 12, 134, 67, 84, 112, 66, 158,
        41, 109, 54, 223, 233, 48, 121, 1, 174, 56,
        129, 34, 91, 137, 232, 90, 217, 169, 85, 32,
        65, 64, 22, 187, 208, 200, 102, 93, 211, 189,
        104, 57, 74, 97, 196, 115, 5, 8, 151, 27,
        87, 183, 117, 168, 94, 68, 136, 73, 33, 36,
        250, 161, 80, 79, 202, 228, 246, 123, 235, 122,
        221, 209, 37, 222, 201, 255, 17, 23, 194, 42,
        206, 162, 2, 240, 242, 46, 241, 148, 159, 53,
        238, 237, 55, 203, 193, 197, 35, 227, 150, 81,
        190, 13, 49, 103, 155, 114, 21, 154, 130, 52,
        145, 214, 164, 207, 28, 107, 0, 30, 78, 108,
        167, 62, 75, 127, 15, 4, 31, 239, 72, 26,
        20, 111, 43, 245, 141, 88, 224, 144, 61, 234,
        182, 76, 133, 216, 138, 98, 19, 176, 50, 166,
        249, 45, 126, 96, 186, 24, 86, 184, 25, 16,
        59, 63, 128, 149, 251, 124, 106, 6, 11, 101,
        105, 185, 89, 225, 171, 213, 170, 113, 204, 140,
        147, 18, 120, 139, 157, 177
    )

    /**
     * Filled once at initialization by two unpack calls. The second call starts at the count
     * returned by the first, so its entries are appended after the first segment's entries.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(16).also { strings ->
        val count = unpack("", '+'.code, 31, strings, 0)
        unpack("", '3'.code, 124, strings, count)
    }

    /**
     * Cache that runs in parallel with encodedStrings and uses the same slot index, so each slot
     * is decoded at most once.
     */
    private val decodedStrings = arrayOfNulls<String>(16)

    private val log = Logger.getInstance(ReceiveLoop::class.java)

    suspend fun FrameConnection.runLoop(scope: CoroutineScope) {
        // Long.toInt keeps only the low 32 bits, and that truncated value is the key used for
        // every decode call below.
        val key = 4462068660178L.toInt()
        log.info(this@runLoop.name + decode(-402384900 - 4013, 402384900 - 14388, key))
        try {
            // Both conditions are checked before each read, so cancellation or a closed channel
            // stops the loop only between frames.
            while (scope.isActive && channel.isOpen) {
                val frame = readFrame()
                // A null frame ends the loop normally, and control falls through to the closing
                // steps below.
                if (frame == null) {
                    log.info(this@runLoop.name + decode(-402384900 - 4014, -402384900 - -13081, key))
                    break
                }
                sendFrame(frame)
            }
        }
        catch (e: CancellationException) {
            // None of these catch blocks rethrows, so even cancellation is logged and swallowed
            // and the closing steps below still run.
            log.info(this@runLoop.name + decode(-402384900 - 4015, -402384900 - -15797, key))
        }
        catch (e: ClosedByInterruptException) {
            log.info(this@runLoop.name + decode(-402384900 - 4016, 402384900 - 20981, key))
        }
        catch (e: InterruptedException) {
            log.info(this@runLoop.name + decode(-402384900 - 4017, -402384900 - -23744, key))
        }
        catch (e: ClosedChannelException) {
            log.info(this@runLoop.name + decode(-402384900 - 4018, -402384900 - -7823, key))
        }
        catch (e: NeedsReadException) {
            log.info(this@runLoop.name + decode(-402384900 - 4019, 402384900 - 11914, key))
        }
        catch (e: Throwable) {
            val message = e.message
            log.info(this@runLoop.name + decode(-402384900 - 4020, -402384900 - -13749, key) + message)
            // When the message is null, the safe call yields null, which is not true, so the error
            // branch is taken.
            if (message?.contains(decode(-402384900 - 4021, 402384900 - 15959, key)) != true) {
                // Only failures that are not IOExceptions are logged at error level with their
                // stack trace. sendError receives every failure that reaches this branch.
                if (e !is IOException) {
                    log.error(this@runLoop.name + decode(-402384900 - 4022, 402384900 - 7256, key) + message, e)
                }
                log.info(this@runLoop.name + decode(-402384900 - 4023, 402384900 - 1370, key) + message)
                sendError(e)
            }
        }

        // force closing channels
        try {
            log.info(this@runLoop.name + decode(-402384900 - 4024, 402384900 - 10157, key) + channel.hashCode() +
                     decode(-402384900 - 4025, 402384900 - 10643, key) + channel.isOpen + "")
            // Each close has its own try that swallows any Throwable, so a failure here does not
            // stop frameChannel and errorChannel from being closed.
            channel.close()
        }
        catch (_: Throwable) {}


        try {
            log.info(this@runLoop.name + decode(-402384900 - 4026, 402384900 - 21542, key))
            frameChannel.channel.close()
        }
        catch (_: Throwable) {}


        try {
            log.info(this@runLoop.name + decode(-402384900 - 4027, -402384900 - -22124, key))
            errorChannel.channel.close()
        }
        catch (_: Throwable) {}
    }

    // splits a packed segment into length-prefixed entries and unmasks each of them
    private fun unpack(packed: String, firstLength: Int, segmentKey: Int, target: Array<String?>, start: Int): Int {
        // An empty segment adds nothing and returns start unchanged.
        if (packed.isEmpty()) return start
        var count = start
        var index = 0
        var length = firstLength
        while (true) {
            // The first entry's length is firstLength. Each later length is the code of the char
            // that follows the previous entry, and that char is skipped.
            val chars = packed.substring(index, index + length).toCharArray()
            for (i in chars.indices) {
                // The position i restarts at zero for each entry, so charKeys repeats every 7
                // chars within an entry; for example, i = 8 uses charKeys[1].
                chars[i] = (chars[i].code xor (segmentKey xor charKeys[i % 7])).toChar()
            }
            target[count++] = String(chars).intern()
            index += length
            if (index >= packed.length) {
                return count
            }
            length = packed[index].code
            index++
        }
    }

    // strings are stored encoded and decoded on first use
    private fun decode(index: Int, seed: Int, key: Int): String {
        // The slot is masked to 16 bits, so it can exceed the table's 16 entries; getOrNull then
        // returns null, and decode returns an empty string.
        val slot = (index xor key xor 0x7f9d) and 0xffff
        if (encodedStrings.getOrNull(slot).isNullOrEmpty()) return ""
        decodedStrings[slot]?.let { return it }
        val chars = encodedStrings[slot]!!.toCharArray()
        // The offset is chosen by the low byte of the first encoded char. Both starting keys are
        // then wrapped into 0..255; for example, a low byte of 10 with offset 131 gives 10 − 131 +
        // 256 = 135.
        val offset = keyTable[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
            evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
            oddKey += 256
        }
        // Even and odd positions each use their own running key. After each char, that key is
        // rotated right by 3 within 8 bits and XORed with the decoded char, so every output
        // depends on all earlier chars of the same parity.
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
        val decoded = String(chars).intern()
        decodedStrings[slot] = decoded
        return decoded
    }
}
