/*
 * Accepts writes by copying each source buffer's remaining bytes into a queue and returning at
 * once, while a daemon flush thread takes queued buffers, sleeps for flushDelay so that more can
 * gather, and sends them in one gathering write on the wrapped channel. Reads and close go
 * straight to the wrapped channel. A throwable recorded by the flush thread stops its loop, and
 * every later write rethrows it. When the lifetime ends, a pooled task joins and interrupts the
 * flush thread. Thread names and log texts come from decode, which reads a string table that the
 * companion's init unpacks.
 */
package com.intellij.platform.split.connection.buffer

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.trace
import com.intellij.platform.split.connection.socket.ConnectionChannel
import com.intellij.util.concurrency.AppExecutorUtil
import com.jetbrains.rd.platform.util.copyRemaining
import com.jetbrains.rd.util.RdDefaultErrorLoggerHolder
import com.jetbrains.rd.util.error
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ClosedChannelException
import java.nio.channels.GatheringByteChannel
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.DurationUnit
import tlschannel.NeedsWriteException

/**
 * T must be both a ByteChannel and a GatheringByteChannel so that flushBuffer can hand an array of
 * buffers to a single write call.
 */
class BufferedChannel<T>(
  private val lifetime: Lifetime,
  name: String,
  private val channel: T,
  private val flushDelay: Duration,
) : ConnectionChannel, ByteChannel where T : ByteChannel, T : GatheringByteChannel {

  /**
   * Unbounded, so put in write never waits for capacity; callers of write add to it and only the
   * flush thread drains it.
   */
  private val queue: BlockingQueue<ByteBuffer> = LinkedBlockingQueue()
  /**
   * Holds the first throwable that flushBuffer does not treat as an ordinary write error; once it
   * is set, the flush loop exits and write throws it.
   */
  private val failure: AtomicReference<Throwable?> = AtomicReference()
  private val fullName: String = decode(-2136965280 - 9305, -2136965280 - 20832, 59251210823290L.toInt()) + name

  init {
    val key = 59251210823290L.toInt()
    // The thread starts in the constructor, so flushing is running before the first write; as a
    // daemon it does not keep the JVM alive.
    val flushThread = thread(name = decode(-2136965280 - 9312, 2136965280 + 27091, key) + name, priority = Thread.MAX_PRIORITY, isDaemon = true) {
      runFlushLoop()
    }
    lifetime.onTerminationIfAlive {
      interruptFlushThread(flushThread)
    }
  }

  override val name: String get() = fullName

  /**
   * JvmName renames this method on the JVM, because it would otherwise clash with the getter that
   * the name property generates.
   */
  @JvmName("fullName") fun getName(): String = fullName

  override fun isOpen(): Boolean = channel.isOpen

  /**
   * Closing does not stop the flush thread; later writes fail the isOpen check instead.
   */
  override fun close() {
    log.trace { getName() + decode(-277868400 - 37734, 277868400 + 54751, 47395242016850L.toInt()) }
    channel.close()
  }

  override fun read(dst: ByteBuffer): Int {
    return channel.read(dst)
  }

  /**
   * The result counts bytes accepted into the queue, not bytes written: with 100 bytes remaining
   * it returns 100 before any of them reach the channel.
   */
  override fun write(src: ByteBuffer): Int {
    val key = 24235576164872L.toInt()
    // The open and lifetime check comes before the stored failure, so a closed channel reports
    // ClosedChannelException even after a failure.
    if (!isOpen() || lifetime.isNotAlive) {
      log.trace { "${getName()}${decode(924305640 - 18793, 924305640 - 43764, key)}${isOpen()}${decode(924305640 - 18796, -924305640 + 33130, key)}${lifetime.isAlive}" }
      throw ClosedChannelException()
    }

    val error = failure.get()
    if (error != null) {
      log.trace { getName() + decode(924305640 - 18795, 924305640 - 46784, key) }
      throw error
    }

    val remaining = src.remaining()
    // An empty source returns 0 without queueing, so the flush thread never gets empty elements.
    if (remaining <= 0) {
      return 0
    }

    // The bytes are copied, so the caller may reuse src as soon as write returns.
    queue.put(ByteBuffer.wrap(src.copyRemaining()))
    log.trace { "${getName()}${decode(924305640 - 18798, 924305640 - 44849, key)}$remaining${decode(924305640 - 18797, -924305640 + 26766, key)}" }
    return remaining
  }

  /**
   * firstElement is the buffer the loop already took with poll; it goes first and drainTo appends
   * the rest in queue order, which keeps the order of the writes.
   */
  private fun flushBuffer(firstElement: ByteBuffer? = null) {
    val key = 68774290164357L.toInt()
    val buffers = mutableListOf<ByteBuffer>()
    if (firstElement != null) buffers.add(firstElement)

    queue.drainTo(buffers)
    // Reached when poll timed out and nothing else was queued.
    if (buffers.isEmpty()) {
      return
    }

    try {
      // The array holds the same buffer objects as the list, so the progress of each write shows
      // in the hasRemaining check.
      val array = buffers.toTypedArray()
      log.trace { "${getName()}${decode(1021166370 - 19245, -1021166370 + 41886, key)}${buffers.sumOf { it.remaining() }}${decode(1021166370 - 19246, -1021166370 + 29065, key)}" }
      // The gathering write is repeated until every buffer is fully written
      while (buffers.any { it.hasRemaining() }) {
        // For example, three 10-byte buffers and a first write of 15 bytes leave 15 remaining, so
        // the loop writes again.
        channel.write(array)
      }
    }
    catch (t: ClosedByInterruptException) {
      handleWriteError(t, buffers)
    }
    catch (t: InterruptedException) {
      handleWriteError(t, buffers)
    }
    catch (t: ClosedChannelException) {
      handleWriteError(t, buffers)
    }
    catch (t: NeedsWriteException) {
      handleWriteError(t, buffers)
    }
    catch (t: Throwable) {
      // Only unexpected throwables go through recordFailure, which may stop the flush loop.
      recordFailure(t)
      handleWriteError(t, buffers)
    }
  }

  private fun interruptFlushThread(flushThread: Thread) {
    log.trace { getName() + decode(-628480650 - 51044, 628611720 - 59574, 87244299215740L.toInt()) }
    // The join runs on the application pool so that the lifetime termination callback does not
    // block for up to a second.
    AppExecutorUtil.getAppExecutorService().execute {
      joinAndInterrupt(flushThread, this)
    }
  }

  // Logs the write failure and closes the channel if it is still open
  private fun handleWriteError(t: Throwable, buffers: List<ByteBuffer>) {
    val key = 110849044541951L.toInt()
    log.warn(getName() + decode(-233566740 - 33116, 233566740 + 18421, key), t)
    // Remaining bytes mean part of this batch was dropped from the queue without being sent.
    if (buffers.any { it.hasRemaining() }) {
      log.warn(getName() + decode(-233566740 - 33113, -233566740 - 33304, key))
    }
    if (isOpen()) {
      log.info(getName() + decode(-233566740 - 33114, -233566740 - 27572, key))
      close()
    }
  }

  private fun recordFailure(t: Throwable) {
    val key = 61375010698104L.toInt()
    val message = t.message
    // A throwable whose message contains the decoded text (ignoring case) is only logged together
    // with the open state; failure stays null, so the loop keeps flushing.
    if (message == null || !message.contains(decode(71957430 + 4700, -71957430 - 29926, key), true)) {
      log.warn(getName() + decode(71957430 + 4698, 71957430 + 14191, key), t)
      failure.set(t)
    }
    else {
      log.warn(getName() + decode(71957430 + 4701, -71957430 - 33620, key) + isOpen())
    }
  }

  private fun runFlushLoop() {
    val key = 6305365903751L.toInt()
    log.debug(decode(-353889000 - 24618, 353889000 + 5405, key) + name + decode(-353889000 - 24631, -353889000 - 15229, key))
    try {
      // poll times out after a second, so this condition is checked again even when nothing is
      // written.
      while (failure.get() == null && !Thread.currentThread().isInterrupted) {
        log.trace { getName() + decode(-353889000 - 24632, 353889000 + 34670, key) }
        // Waits for a message, then sleeps so that more messages can be queued before the flush
        val taken = queue.poll(1000, TimeUnit.MILLISECONDS)
        log.trace { getName() + decode(-353889000 - 24629, -353889000 - 5935, key) + queue.size }
        // The delay also applies when poll timed out with nothing; an interrupt during poll or
        // sleep ends the loop through the InterruptedException handler.
        Thread.sleep(flushDelay.toLong(DurationUnit.MILLISECONDS))

        flushBuffer(taken)
        // Writes that arrive during a flush are sent at once, with no further delay, until the
        // queue is empty or a failure is recorded.
        while (!queue.isEmpty() && failure.get() == null) {
          flushBuffer()
        }
      }
    }
    catch (e: InterruptedException) {
      log.debug { getName() + decode(-353889000 - 24630, -353889000 - 15485, key) }
    }
    catch (t: Throwable) {
      log.error(getName() + decode(-353889000 - 24627, -353889000 - 35777, key) + t.message, t)
    }
    log.debug { getName() + decode(-353889000 - 24628, -353889000 - 5738, key) }
  }

  companion object {
    // Per-position keys applied to the packed string table
    private val CHUNK_KEYS = intArrayOf(65, 32, 52, 65, 107, 25, 4)

    // Key shift chosen by the first character of an encoded string
    private val SHIFTS = intArrayOf(
      5, 23, 140, 138, 119, 193, 86, 127, 70, 166,
      0, 151, 241, 121, 249, 131, 133, 217, 247, 198,
      153, 122, 106, 160, 162, 227, 27, 234, 224, 43,
      238, 100, 56, 173, 204, 141, 53, 91, 207, 172,
      181, 36, 116, 103, 158, 62, 52, 183, 82, 191,
      102, 123, 95, 135, 177, 47, 113, 200, 24, 11,
      185, 88, 85, 148, 192, 229, 154, 168, 245, 199,
      63, 104, 139, 96, 120, 146, 214, 76, 50, 144,
      97, 54, 132, 67, 34, 28, 64, 226, 155, 145,
      176, 237, 210, 143, 243, 98, 219, 188, 51, 35,
      25, 78, 187, 130, 90, 3, 165, 72, 79, 218,
      230, 212, 111, 242, 228, 29, 164, 110, 94, 38,
      253, 215, 125, 2, 222, 233, 49, 61, 114, 59,
      157, 66, 186, 254, 33, 213, 74, 203, 251, 197,
      77, 6, 209, 65, 170, 16, 240, 71, 108, 81,
      14, 196, 73, 167, 231, 190, 37, 194, 208, 174,
      99, 182, 169, 19, 239, 246, 178, 93, 55, 175,
      156, 206, 149, 45, 30, 112, 40, 250, 152, 159,
      107, 216, 255, 128, 41, 124, 211, 15, 147, 142,
      92, 235, 184, 117, 75, 60, 189, 161, 58, 101,
      48, 69, 220, 18, 244, 223, 21, 171, 150, 105,
      195, 221, 17, 22, 225, 136, 8, 84, 12, 134,
      4, 80, 118, 126, 232, 20, 201, 180, 89, 68,
      248, 137, 46, 7, 202, 109, 236, 10, 39, 205,
      44, 179, 42, 9, 87, 115, 163, 83, 252, 31,
      26, 57, 129, 32, 13, 1,
    )

    /**
     * There are 32 slots; decode returns an empty string for an index outside them or for an
     * unfilled slot.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls(32)
    private val decodedStrings: Array<String?> = arrayOfNulls(32)

    private val log = Logger.getInstance(BufferedChannel::class.java)

    init {
      // The second table continues at the slot count returned by the first.
      val count = unpackStrings("", 8, 95, 0)
      unpackStrings("", 55, 4, count)
    }

    // Splits a packed table into length-prefixed chunks (the first chunk's length is given) and stores them
    private fun unpackStrings(packed: String, firstLength: Int, keyBase: Int, start: Int): Int {
      if (packed.isEmpty()) return start
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (index in chars.indices) {
          // Each character is XORed with keyBase XOR the position key, cycling through the seven
          // CHUNK_KEYS.
          chars[index] = (chars[index].code xor (keyBase xor CHUNK_KEYS[index % 7])).toChar()
        }
        encodedStrings[count++] = String(chars).intern()
        offset += length
        if (offset >= packed.length) {
          return count
        }
        // The character just after a chunk gives the next chunk's length and is skipped.
        length = packed[offset].code
        offset++
      }
    }

    // Decodes a string constant from the table and caches it
    private fun decode(id: Int, seed: Int, key: Int): String {
      // The table index is the low 16 bits of id XOR key XOR a fixed mask.
      val index = (id xor key xor 0xfffffd7e.toInt()) and 0xffff
      if (encodedStrings.getOrNull(index).isNullOrEmpty()) return ""
      val cached = decodedStrings[index]
      if (cached != null) {
        return cached
      }
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first encoded character selects the shift.
      val shift = SHIFTS[chars[0].code and 0xff]
      val mixed = seed xor key
      // The even-position key is the low byte of seed XOR key minus the shift, wrapped into
      // 0..255; for example 16 - 23 = -7 becomes 249. The odd-position key is taken from the
      // second byte in the same way.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by 3 bits within a byte and XORed with the decoded character,
          // so each character depends on the earlier ones at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Later calls with the same index return this cached string without decoding it again.
      decodedStrings[index] = decoded
      return decoded
    }

    private fun joinAndInterrupt(thread: Thread, bufferedChannel: BufferedChannel<*>) {
      val key = 122045139914398L.toInt()
      val errorLogger = RdDefaultErrorLoggerHolder.defaultErrorLogger
      try {
        // Gives the thread time to finish, interrupts it and waits for it once more
        thread.join(500)
        // Waits up to half a second for the thread to end by itself, interrupts it, then waits up
        // to another half second.
        thread.interrupt()
        thread.join(500)

        // A thread still alive after both waits is logged as a warning and left running.
        if (thread.isAlive) {
          log.warn(bufferedChannel.getName() + decode(650762550 + 6856, 650762550 - 408, key))
        }
      }
      catch (t: Throwable) {
        val description = "${t.javaClass.name} ${t.message}"
        // Failures in joining go to the rd default error logger rather than the class logger.
        errorLogger.error(decode(650762550 + 6857, 650762550 - 260, key) + description, t)
      }
    }
  }
}
