/*
 * Frames are exchanged over a ByteChannel with a 4-byte body-size header followed by the body:
 * writeFrame encodes and writes one frame, and readFrame reads and validates one, returning null
 * when the header cannot be read. startReading launches runLoop on an IO coroutine, and sendFrame
 * and sendError push incoming frames and errors into unlimited channels. Before start(), receive()
 * pulls ControlFrames straight from frameChannel; after start(), forward drains both channels into
 * shared flows that onFrame and onError collectors consume. Subscriptions should therefore be made
 * before start(), and receive() is only legal between startReading() and start().
 */
package com.intellij.platform.split.connection.buffer

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.buffer.frame.ControlFrame
import com.intellij.platform.split.connection.buffer.frame.ControlFrameException
import com.intellij.platform.split.connection.buffer.frame.Frame
import com.intellij.platform.split.connection.buffer.frame.FrameFactory
import com.intellij.platform.split.connection.buffer.frame.TransportFrame
import com.intellij.platform.split.connection.buffer.ReceiveLoop.runLoop
import com.intellij.platform.split.connection.socket.ConnectionChannel
import com.intellij.platform.split.connection.socket.Session
import com.jetbrains.rd.platform.util.readAll
import com.jetbrains.rd.platform.util.writeAll
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.util.concurrent.atomic.AtomicBoolean

internal class FrameConnection(
  private val lifetime: Lifetime,
  name: String,
  internal val channel: ByteChannel,
) : Connection, ConnectionChannel, Session {
  /**
   * This prefixed name begins most log and exception messages below.
   */
  override val name: String = "${decodeString(-774488615, 774486217, 105450811540934L.toInt())}$name"

  /**
   * A MutableSharedFlow with no replay and no buffer drops what is emitted while nobody collects,
   * so collectors added after start() can miss frames.
   */
  private val frameFlow = NamedFlow<Frame>(decodeString(-774488610, 774475574, 105450811540934L.toInt()),
                                           MutableSharedFlow())
  /**
   * The channel is unlimited, so sendFrame never waits for room; receive() reads it before
   * start(), and forward reads it afterwards.
   */
  internal val frameChannel = NamedChannel<Frame>(decodeString(-774488609, -774481994, 105450811540934L.toInt()),
                                                 Channel(Channel.UNLIMITED))

  private val errorFlow = NamedFlow<Throwable>(decodeString(-774488612, -774490481, 105450811540934L.toInt()),
                                               MutableSharedFlow())
  internal val errorChannel = NamedChannel<Throwable>(decodeString(-774488611, -774494413, 105450811540934L.toInt()),
                                                     Channel(Channel.UNLIMITED))

  /**
   * Both flags only move from false to true and are never reset, so start() and startReading()
   * each take effect once per connection.
   */
  private val started = AtomicBoolean(false)
  private val reading = AtomicBoolean(false)

  private val isStarted: Boolean
    get() = started.get()

  private val isReading: Boolean
    get() = reading.get()

  init {
    // The close handler runs once, when the channel is closed or cancelled, and receives the
    // cause, or null for a normal close.
    frameChannel.channel.invokeOnClose {
      log.debug { "$name${decodeString(2039383488, 2039412559, 121073088691705L.toInt())}$it" }
    }

    errorChannel.channel.invokeOnClose {
      log.debug { "$name${decodeString(-64251221, 64251758, 47017071239825L.toInt())}$it" }
    }
  }

  override fun writeFrame(frame: Frame) {
    val stringKey = 79861782859570L.toInt()
    // Frame structure:
    //  | body size: Int |
    //  | .........      |
    val buffer = frame.buffer
    // Rewinding makes remaining() equal the whole body, whatever position earlier readers left.
    buffer.rewind()
    val bodySize = buffer.remaining()

    val size = HEADER_SIZE + bodySize

    if (log.isTraceEnabled) {
      log.trace("$name${decodeString(-1160956121, -1160943753, stringKey)}$bodySize" +
                decodeString(-1160956124, -1160950383, stringKey))
    }

    // A 100-byte body gives size 104 and reuses this thread's 64 KiB buffer; a 70,000-byte body
    // gives 70,004 and gets its own allocation.
    val dstBuffer = if (size > BUFFER_SIZE) {
      ByteBuffer.allocate(size)
    }
    else {
      // A fresh slice starts at position 0 each call, and the limit stops the write at exactly
      // header plus body.
      writeBuffers.get().slice().apply {
        limit(size)
      }
    }

    dstBuffer.putInt(bodySize)
    dstBuffer.put(buffer)
    // Rewinding makes writeAll send from the size header rather than from the end of the body.
    dstBuffer.rewind()

    // On a closed channel the frame is dropped with only a trace message, not an error.
    if (!channel.isOpen) {
      if (log.isTraceEnabled) {
        log.trace("$name${decodeString(-1160956123, 1160939223, stringKey)}")
      }
      return
    }

    // A false result from writeAll is turned into an IllegalStateException for the caller.
    if (!channel.writeAll(dstBuffer)) {
      throw IllegalStateException("$name${decodeString(-1160956126, 1160941825, stringKey)}")
    }
  }

  override fun send(frame: Frame) = writeFrame(frame)

  override fun isConnected(): Boolean = channel.isOpen

  override fun onFrame(lifetime: Lifetime, predicate: (Frame) -> Boolean, handler: (Frame) -> Unit) {
    onElement(lifetime, frameFlow, predicate, handler)
  }

  override fun onError(lifetime: Lifetime, handler: (Throwable) -> Unit) {
    onElement(lifetime, errorFlow, handler = handler)
  }

  /**
   * Starts forwarding the internal frame and error channels to their flows.
   */
  override fun start() {
    // Only the first call starts forwarding; later calls only warn, so neither channel gets two
    // forwarders.
    if (!started.compareAndSet(false, true)) {
      log.warn("$name${decodeString(-1194157850, 1194158578, 59344757285099L.toInt())}")
      return
    }

    forward(frameChannel, frameFlow)
    forward(errorChannel, errorFlow)
  }

  @Throws(ControlFrameException::class)
  override suspend fun receive(): ControlFrame {
    val stringKey = 101793995151797L.toInt()
    // receive() needs reading started and forwarding not started, since forwarders would otherwise
    // compete with it for frames.
    check(isReading) { decodeString(1024729531, 1024728514, stringKey) }
    check(!isStarted) { decodeString(1024729530, 1024735818, stringKey) }
    val frame = frameChannel.channel.receive()
    if (frame !is ControlFrame) {
      if (frame is TransportFrame) {
        // Transport frames are discarded by calling receive() again, one nested call per
        // consecutive transport frame.
        return receive()
      }
      // Any frame that is neither control nor transport ends the wait with ControlFrameException.
      throw ControlFrameException(ControlFrame::class.java, frame)
    }
    if (log.isTraceEnabled) {
      log.trace("$name${decodeString(1024729533, 1024731641, stringKey)}$frame")
    }
    return frame
  }

  override fun startReading() {
    val stringKey = 42661245657407L.toInt()
    log.debug { "$name${decodeString(664492341, -664477891, stringKey)}" }
    // This check throws before the flag is set, so a failed call leaves reading false and a later
    // call can try again.
    check(channel.isOpen) { "$name${decodeString(664492340, 664499807, stringKey)}$channel" }
    if (!reading.compareAndSet(false, true)) {
      log.info("$name${decodeString(664492347, 664500505, stringKey)}")
      return
    }

    // The read loop runs on the IO dispatcher inside the connection's lifetime.
    lifetime.launch(Dispatchers.IO) {
      runLoop(this)
    }
  }

  internal fun readFrame(): Frame? {
    val stringKey = 20522865818102L.toInt()
    // Frame structure:
    //  | body size: Int |
    //  | .........      |
    val localBuffer = readBuffers.get().apply { rewind() }

    // The header slice shares content with this thread's read buffer, so bytes read into it are
    // visible through localBuffer.
    val headerBuffer = localBuffer.slice().apply {
      limit(HEADER_SIZE)
    }

    if (!channel.isOpen) {
      log.warn("$name${decodeString(-1512078861, -1512068775, stringKey)}")
      return null
    }

    // A closed channel or an unsuccessful header read yields null rather than an exception.
    if (!channel.readAll(headerBuffer)) {
      log.warn("$name${decodeString(-1512078864, 1512071292, stringKey)}")
      return null
    }

    // parse header
    localBuffer.rewind()
    // getInt uses ByteBuffer's default big-endian order, which matches putInt in writeFrame.
    val bodySize = localBuffer.int
    if (bodySize < 0) {
      throw IllegalStateException("$name${decodeString(-1512078863, 1512059263, stringKey)}$bodySize")
    }
    // Sizes from 0 to 300,000,000 are accepted; anything outside that range throws before any body
    // bytes are read.
    if (bodySize > MAX_FRAME_SIZE) {
      throw IllegalStateException("$name${decodeString(-1512078858, 1512046946, stringKey)}$bodySize" +
                                  decodeString(-1512078857, -1512065738, stringKey))
    }

    // A body of up to 65,536 bytes overwrites the header in the thread-local buffer; a 70,000-byte
    // body gets its own buffer.
    val body = if (bodySize <= BUFFER_SIZE) {
      localBuffer.rewind()
      localBuffer
    }
    else {
      ByteBuffer.allocate(bodySize)
    }

    val bodyBuffer = body.slice().apply {
      limit(bodySize)
    }

    // A short body throws instead of returning null, because the stream has stopped partway
    // through a frame.
    if (!channel.readAll(bodyBuffer)) {
      throw IllegalStateException("$name${decodeString(-1512078859, -1512059663, stringKey)}$bodySize")
    }

    body.rewind()
    // Re-slicing from position 0 gives a view whose position is the first body byte and whose
    // limit is the body size.
    val slice = body.slice().apply {
      limit(bodySize)
    }

    // For small bodies this slice is backed by the per-thread read buffer, which the next
    // readFrame on the same thread overwrites.
    return FrameFactory.create(slice).also {
      if (log.isTraceEnabled) {
        log.trace("$name${decodeString(-1512078902, -1512062997, stringKey)}$it")
      }
    }
  }

  internal suspend fun sendFrame(frame: Frame) {
    enqueue(frameChannel, frame)
  }

  internal suspend fun sendError(t: Throwable) {
    enqueue(errorChannel, t)
  }

  private suspend fun <T> enqueue(channel: NamedChannel<T>, element: T) {
    val stringKey = 130391220870540L.toInt()
    if (log.isTraceEnabled) {
      log.trace("$name${decodeString(-308730447, -308732922, stringKey)}${channel.name}" +
                "${decodeString(-308730446, 308718839, stringKey)}$element")
    }
    // With unlimited capacity, send does not suspend to wait for space.
    channel.channel.send(element)
  }

  /**
   * Subscribes [handler] to the elements of [flow] accepted by [predicate] in the context of the [lifetime].
   */
  private fun <T> onElement(
    lifetime: Lifetime,
    flow: NamedFlow<T>,
    predicate: (T) -> Boolean = { true },
    handler: (T) -> Unit,
  ) {
    val stringKey = 70598919705028L.toInt()
    log.debug { decodeString(1752705531, 1752702364, stringKey) + flow.name }

    // Subscribing after start() only warns, because frames emitted before the collector attached
    // are already gone.
    if (isStarted) {
      log.warn("$name${decodeString(1752705532, 1752714136, stringKey)}")
    }
    // Each subscription gets its own collector coroutine, bound to the caller's lifetime rather
    // than to the connection's lifetime.
    lifetime.launch(Dispatchers.IO) {
      flow.flow.collect {
        if (predicate(it)) {
          handler(it)
        }
      }
    }
  }

  /**
   * Launches forwarding of [channel] in the [flow].
   */
  private fun <T> forward(channel: NamedChannel<T>, flow: NamedFlow<T>) {
    lifetime.launch(Dispatchers.IO) {
      // The loop ends when the channel is closed, which also ends forwarding to the flow.
      for (x in channel.channel) {
        // emit waits until every current collector takes the element, so a slow handler holds up
        // forwarding for all the others.
        flow.flow.emit(x)
      }
    }
  }

  companion object {
    /**
     * HEADER_SIZE is the Int size prefix; BUFFER_SIZE is the capacity of the reusable per-thread
     * buffers; MAX_FRAME_SIZE caps incoming bodies.
     */
    private const val HEADER_SIZE = 4
    private const val BUFFER_SIZE = 64 * 1024
    private const val MAX_FRAME_SIZE = 300_000_000

    private val CHUNK_MASKS = intArrayOf(59, 19, 49, 105, 63, 2, 36)

    private val SUBSTITUTION_TABLE = intArrayOf(
      157, 95, 235, 181, 2, 21, 112, 239, 7, 196,
      8, 194, 85, 130, 191, 211, 185, 120, 77, 50,
      42, 9, 139, 121, 213, 207, 70, 56, 149, 41,
      66, 138, 177, 214, 247, 19, 150, 133, 86, 15,
      75, 107, 210, 218, 69, 238, 40, 116, 109, 63,
      20, 236, 26, 59, 221, 248, 225, 173, 170, 183,
      171, 122, 158, 27, 167, 228, 131, 78, 188, 134,
      249, 190, 90, 14, 31, 3, 180, 123, 16, 202,
      217, 37, 146, 58, 165, 254, 144, 163, 5, 1,
      87, 220, 74, 47, 223, 205, 52, 103, 154, 24,
      233, 61, 255, 118, 232, 39, 197, 73, 53, 216,
      97, 111, 127, 226, 117, 55, 251, 172, 178, 96,
      36, 100, 156, 204, 35, 76, 215, 143, 108, 245,
      137, 0, 195, 71, 23, 229, 162, 101, 141, 212,
      11, 80, 125, 199, 110, 33, 119, 179, 155, 34,
      168, 231, 153, 81, 166, 237, 142, 193, 44, 219,
      151, 250, 25, 67, 176, 230, 6, 152, 30, 161,
      198, 62, 244, 184, 240, 186, 189, 124, 54, 72,
      132, 113, 60, 126, 64, 48, 140, 164, 99, 4,
      10, 242, 57, 98, 106, 105, 84, 135, 174, 224,
      83, 104, 159, 246, 22, 94, 160, 93, 82, 29,
      102, 209, 136, 252, 18, 253, 129, 46, 17, 200,
      51, 128, 38, 243, 175, 49, 45, 43, 203, 222,
      227, 206, 148, 192, 92, 145, 234, 89, 241, 169,
      91, 32, 182, 79, 13, 12, 114, 208, 65, 68,
      187, 201, 115, 88, 147, 28,
    )

    // Each blob is a run of length-prefixed chunks; the length of the first chunk is implied.
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(40).also { strings ->
      var count = 0
      // Each blob is cut into chunks, and each chunk is unmasked into the next free slot of the
      // 40.
      for ((blob, firstLength, mask) in listOf(Triple("", 8, 22), Triple("", 42, 38))) {
        if (blob.isEmpty()) continue
        var length = firstLength
        var pos = 0
        while (true) {
          val chars = blob.substring(pos, pos + length).toCharArray()
          for (i in chars.indices) {
            // Character i is XORed with the blob mask combined with CHUNK_MASKS[i % 7], so the
            // masks repeat every seven characters.
            chars[i] = (chars[i].code xor (mask xor CHUNK_MASKS[i % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          pos += length
          if (pos >= blob.length) break
          // The character after a chunk gives the next chunk's length; for example, a code of 5 at
          // position 8 selects characters 9 to 13.
          length = blob[pos].code
          pos++
        }
      }
    }

    /**
     * Decoded results are cached per slot, so each slot is decoded at most once and returned from
     * the cache after that.
     */
    private val decodedStrings = arrayOfNulls<String>(40)

    private val log: Logger = Logger.getInstance(FrameConnection::class.java)

    /**
     * Buffers are per thread, so readers or writers on different threads never share one.
     */
    private val readBuffers = ThreadLocal.withInitial { ByteBuffer.allocate(BUFFER_SIZE) }
    private val writeBuffers = ThreadLocal.withInitial { ByteBuffer.allocate(BUFFER_SIZE) }

    /**
     * Decodes (and caches) the string selected by [index] and [key], using [seed] for the initial masks.
     */
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of the combined index and key choose the slot.
      val slot = (index xor key xor 0xfffff81c.toInt()) and 0xffff
      // A slot outside the 40-entry array, or one left empty, gives an empty string.
      if (encodedStrings.getOrNull(slot).isNullOrEmpty()) return ""
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]!!.toCharArray()
      val shift = SUBSTITUTION_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      // Masks that go below zero wrap back into 0..255; a low byte of 10 with a shift of 30 gives
      // -20, which becomes 236.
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
          // After each character, its mask is rotated right by 3 within 8 bits and XORed with the
          // decoded character; for example, a mask of 1 rotates to 32.
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
