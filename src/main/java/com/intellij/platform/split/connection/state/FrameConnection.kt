/*
 * Carries byte payloads as numbered data frames over a replaceable session, keeping each one until
 * the peer confirms it so it can be resent after a reconnect. Outgoing data goes through an
 * unlimited coroutine channel to one consumer that queues each frame as pending and sends it while
 * a transport is set. Confirmation numbers that arrive on incoming data frames, or in the
 * acknowledgement read by flushPending, trim that queue. After setTransport, a caller runs
 * flushPending to exchange confirmation numbers with the peer and resend what is still
 * unconfirmed. Log and error texts come from the companion's index-keyed lookup.
 */
package com.intellij.platform.split.connection.state

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.platform.split.connection.config.settings.values.SplitSettings
import com.intellij.platform.split.connection.state.buffer.frames.AckFrame
import com.intellij.platform.split.connection.state.buffer.frames.ControlFrame
import com.intellij.platform.split.connection.state.buffer.frames.DataFrame
import com.intellij.platform.split.connection.state.buffer.frames.Frame
import com.intellij.platform.split.connection.state.buffer.frames.FrameFactory
import com.intellij.platform.split.connection.state.buffer.frames.TransportFrame
import com.intellij.platform.split.connection.socket.ConnectionChannel
import com.intellij.platform.split.connection.socket.Session
import com.intellij.platform.split.connection.creators.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.util.launchAndJoinOnTerminationWithSoftCancellation
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.onClosed
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.nio.channels.ClosedChannelException
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.io.IOException
import kotlin.coroutines.coroutineContext

/**
 * One instance serves one logical connection; sessions come and go through setTransport and
 * disconnect, while numbering and pending frames survive across them.
 */
internal class FrameConnection(lifetime: Lifetime,
                              clientName: String,
                              isServer: Boolean) : ConnectionChannel {
  override val name: String = decodeString(401248010, -401264449, 401247888) + clientName + ""

  /**
   * Number for the next outgoing data frame; it starts at 1 and is read with getAndIncrement, so
   * two concurrent senders never share a number.
   */
  private val sentNumber: AtomicInteger = AtomicInteger(1)
  /**
   * Highest data frame number accepted from the peer; 0 means none yet, and it is sent back to the
   * peer as the confirmation number.
   */
  private val receivedNumber: AtomicInteger = AtomicInteger(0)
  /**
   * Sent but unconfirmed data frames in number order, because frames are enqueued by the single
   * channel consumer in the order they arrive.
   */
  private val pendingFrames: LinkedBlockingQueue<DataFrame> = LinkedBlockingQueue()
  /**
   * Running sum of frame.size over pendingFrames, kept in step by enqueuePending and pollPending.
   */
  private val pendingBytes: AtomicLong = AtomicLong(0)
  private val label: String = if (isServer) "" else ""

  /**
   * Unlimited capacity, so trySend fails only once the channel is closed.
   */
  private val frameChannel: Channel<DataFrame> = Channel(Channel.UNLIMITED)

  /**
   * Current transport, or null while disconnected; frames are then only queued, not sent.
   */
  private val transport: AtomicReference<TransportInfo?> = AtomicReference()
  /**
   * Keeps the consumer's enqueue-and-send from interleaving with the resend loop in flushPending,
   * so frames go out in number order.
   */
  private val sendLock: Mutex = Mutex()
  /**
   * Transport whose pending frames still await resending; flushPending clears it only if it has
   * not been replaced.
   */
  private val lastTransport: AtomicReference<TransportInfo?> = AtomicReference()

  init {
    // Starts the single consumer on Dispatchers.IO, tied to the lifetime; the termination callback
    // closes frameChannel, which ends the loop once already buffered frames are drained.
    lifetime.launchAndJoinOnTerminationWithSoftCancellation(decodeString(401248011, 401263800, 401247888),
                                                            SplitSettings.terminationTimeout().get(), { _ ->
      frameChannel.close()
    }, Dispatchers.IO) {
      for (frame in frameChannel) {
        sendLock.withLock {
          // The frame is queued before it is sent, so a frame whose send fails or that is sent
          // while disconnected stays pending until acknowledged.
          enqueuePending(frame)
          if (transport.get() != null) {
            sendOnSession(frame)
          }
        }
      }
    }
  }

  /**
   * Throws IllegalStateException when no transport is set, so callers that reach it while
   * disconnected fail instead of dropping silently.
   */
  private fun requireTransport(): TransportInfo {
    return transport.get() ?: error(name + decodeString(1126393592, 1126370362, 1126393700))
  }

  private fun requireSession(): Session {
    return requireTransport().session
  }

  fun getPendingBytes(): Long {
    return pendingBytes.get()
  }

  /**
   * Setting the transport does not resend anything by itself; pending frames go out only through
   * flushPending.
   */
  fun setTransport(transport: TransportInfo) {
    lastTransport.set(transport)
    this.transport.set(transport)
  }

  fun sendBytes(bytes: ByteArray) {
    // The receive counter is read before the frame is built, so the frame confirms everything
    // accepted up to that moment.
    val confirmedByRemoteNumber = receivedNumber.get()
    val frame = DataFrame(sentNumber.getAndIncrement(), confirmedByRemoteNumber, bytes)
    send(frame)
  }

  /**
   * Only data frames are queued for resending; control and transport frames go straight to the
   * session and are lost if it is not connected.
   */
  fun send(frame: Frame) {
    when (frame) {
      is ControlFrame -> sendControlFrame(frame)
      is DataFrame -> sendDataFrame(frame)
      is TransportFrame -> sendTransportFrame(frame)
      else -> LOG.error(decodeString(486373674, -486343966, 486373562) + ControlFrame::class.simpleName +
                        decodeString(486373675, 486344209, 486373562) + DataFrame::class.simpleName +
                        decodeString(486373672, 486354570, 486373562) + frame +
                        decodeString(486373673, -486351529, 486373562))
    }
  }

  private fun sendTransportFrame(frame: TransportFrame) {
    // Requires a transport (throws otherwise) but quietly skips sending when its session is not
    // connected.
    if (requireTransport().session.isConnected()) {
      sendOnSession(frame)
    }
  }

  private fun sendControlFrame(frame: ControlFrame) {
    if (requireTransport().session.isConnected()) {
      if (LOG.isTraceEnabled) LOG.trace(name + decodeString(-39610895, 39605137, -39611291) + label +
                                        decodeString(-39610896, -39610132, -39611291) + frame)
      sendOnSession(frame)
    }
  }

  private fun sendDataFrame(frame: DataFrame) {
    // Queues the frame for the consumer coroutine instead of sending on the caller's thread.
    trySendFrame(frame)
  }

  suspend fun receiveFrame(): ControlFrame {
    if (LOG.isTraceEnabled) LOG.trace(name + decodeString(861111670, -861115493, 861111520) + transport.get()?.name)
    val frame = try {
      // The inner handler warns on any failure except cancellation; the outer one traces every
      // failure; both rethrow, so callers see the original exception.
      try {
        requireSession().receive()
      }
      catch (e: Throwable) {
        if (e !is CancellationException) LOG.warn(e)
        throw e
      }
    }
    catch (e: Throwable) {
      if (LOG.isTraceEnabled) LOG.trace(name + decodeString(861111656, -861142215, 861111520))
      throw e
    }
    if (LOG.isTraceEnabled) LOG.trace(name + decodeString(861111671, 861139236, 861111520))
    return frame
  }

  fun receiveData(frame: DataFrame): Boolean {
    if (LOG.isTraceEnabled) LOG.trace(name + decodeString(-484005568, -484008408, -484005685) + label +
                                      decodeString(-484005561, 483989838, -484005685) + frame)
    // Confirmation is processed before the number check, so even a duplicate frame can still
    // release pending frames.
    processConfirmation(frame)
    // True means the frame is new and should be delivered; false means it was already seen.
    val accepted = acceptFrameNumber(frame)
    if (LOG.isTraceEnabled) LOG.trace(name + decodeString(-484005562, -484006123, -484005685) + accepted)
    return accepted
  }

  fun disconnect() {
    LOG.info(name + decodeString(-938240887, -938221290, -938240761))
    // Clears both transports, which also makes a running flushPending stop at its next frame.
    clearTransports()
  }

  private fun trySendFrame(frame: DataFrame) {
    // Never suspends; a send to the closed channel surfaces through checkSendResult.
    frameChannel.trySend(frame).checkSendResult()
  }

  private fun ChannelResult<Unit>.checkSendResult() {
    // onClosed passes the close cause; a null cause returns without error, so sending after a
    // plain close drops the frame silently, while a close with a cause rethrows it.
    this.onClosed { throw it ?: return }
  }

  private fun sendOnSession(frame: Frame) {
    if (LOG.isTraceEnabled) LOG.trace(name + decodeString(837245216, -837250622, 837245103) + label +
                                      decodeString(837245231, -837253841, 837245103) + frame)
    try {
      // Sends on whichever session is current when called; with no transport this throws from
      // requireTransport and falls into the else branch below.
      requireSession().send(frame)
    }
    catch (e: Throwable) {
      when (e) {
        is ClosedChannelException, is IOException -> {
          LOG.warn(name + decodeString(837245230, -837245489, 837245103) + e.message, e)
          LOG.warn(name + decodeString(837245229, -837244952, 837245103))
        }

        else -> {
          // Any other failure is logged and rethrown, which ends the channel consumer if it came
          // from there.
          LOG.error(name + decodeString(837245228, 837247725, 837245103) + e.message)
          throw e
        }
      }
    }
  }

  private fun processConfirmation(frame: DataFrame) {
    if (LOG.isTraceEnabled) LOG.trace(decodeString(1548205636, -1548200822, 1548206016) + frame)
    acknowledgeUpTo(frame.confirmedNumber)
  }

  private fun acceptFrameNumber(frame: DataFrame): Boolean {
    val neededRemoteFrameNumber = receivedNumber.get() + 1
    // A gap or repeat is only logged here; the decision below compares by magnitude, not by exact
    // succession.
    if (neededRemoteFrameNumber != frame.number) {
      LOG.warn(name + decodeString(-2026221590, 2026229343, -2026221969) + label +
               decodeString(-2026221591, -2026218686, -2026221969) + (receivedNumber.get() + 1) +
               decodeString(-2026221592, 2026240112, -2026221969) + frame.number + "")
    }

    // Example: with receivedNumber 5, frame 6 or 9 is accepted and the counter jumps to its number
    // (a gap from 9 is warned but kept); frame 5 or 3 is rejected.
    if (receivedNumber.get() < frame.number) {
      if (LOG.isTraceEnabled) LOG.trace(name + decodeString(-2026221609, -2026238525, -2026221969) + receivedNumber.get() +
                                        decodeString(-2026221610, 2026213868, -2026221969) + frame.number + "")
      receivedNumber.set(frame.number)
      return true
    }
    else {
      LOG.warn(name + decodeString(-2026221611, 2026221314, -2026221969) + receivedNumber.get() +
               decodeString(-2026221612, 2026238682, -2026221969) + frame.number +
               decodeString(-2026221613, 2026210609, -2026221969))
      return false
    }
  }

  /**
   * Must run after setTransport with that same transport, since it sends and receives on the
   * current session and compares against originalTransport.
   */
  suspend fun flushPending(originalTransport: TransportInfo) {
    LOG.info(name + decodeString(933723002, -933708895, 933722823) + pendingFrames.size)
    // Tells the peer how far this side has received, built from receivedNumber.
    send(FrameFactory.create(receivedNumber.get()))
    val response = receiveFrame()
    // Any reply other than an AckFrame throws IllegalStateException and nothing is resent.
    check(response is AckFrame) { decodeString(933723001, 933697137, 933722823) + response + "" }
    LOG.debug { name + decodeString(933723000, 933710921, 933722823) + response.confirmedNumber }
    // Drops frames the peer already has, so only unseen ones are resent below.
    acknowledgeUpTo(response.confirmedNumber)
    // Holding sendLock makes new frames from the consumer wait, so they go out after the resent
    // ones.
    sendLock.withLock {
      pendingFrames.forEachIndexed { index, frame ->
        LOG.debug {
          name + decodeString(933722999, -933692550, 933722823) + (index + 1) +
          decodeString(933722998, -933716821, 933722823) + label +
          decodeString(933722997, 933704115, 933722823) + frame
        }
        // Stops if another setTransport or a disconnect replaced the transport, or the coroutine
        // was cancelled; lastTransport is then left unchanged.
        if (transport.get() != originalTransport || !coroutineContext.isActive) {
          return
        }
        // A failure on one frame is logged and the loop continues; frames stay in the queue until
        // acknowledged.
        runCatching { sendOnSession(frame) }.getOrLogException(LOG)
      }
      // Reset last transport only after all pending frames were processed.
      lastTransport.compareAndExchange(originalTransport, null)
    }
  }

  // Removes all pending frames up to the remoteFrameConfirmedNumber
  private fun acknowledgeUpTo(remoteFrameConfirmedNumber: Int) {
    // Example: pending 3, 4, 5 and confirmation 4 polls 3 (below), then polls 4 (equal) and
    // returns, leaving 5; confirmation 2 polls nothing.
    while (pendingFrames.isNotEmpty()) {
      val frame = peekPending()
      if (frame.number == remoteFrameConfirmedNumber) {
        pollPending()
        return
      }
      // A first pending number above the confirmation means nothing more is covered, and the queue
      // order means later frames are not either.
      if (frame.number >= remoteFrameConfirmedNumber) {
        if (LOG.isTraceEnabled) LOG.trace(name + decodeString(-999182835, 999174072, -999182456) + label +
                                          decodeString(-999182786, -999185362, -999182456) + remoteFrameConfirmedNumber +
                                          decodeString(-999182785, -999189026, -999182456) + frame.number +
                                          decodeString(-999182833, 999168407, -999182456) + remoteFrameConfirmedNumber + "")
        break
      }
      if (LOG.isTraceEnabled) LOG.trace(name + decodeString(-999182835, 999174072, -999182456) + label +
                                        decodeString(-999182788, -999192078, -999182456) + remoteFrameConfirmedNumber +
                                        decodeString(-999182787, 999164414, -999182456) + frame.number +
                                        decodeString(-999182833, 999168407, -999182456) + remoteFrameConfirmedNumber + "")
      pollPending()
    }
  }

  /**
   * Adds to the queue before the byte count, so pendingBytes can briefly lag behind the queue.
   */
  private fun enqueuePending(frame: DataFrame) {
    if (LOG.isTraceEnabled) LOG.trace(name + decodeString(-2029277723, -2029273196, -2029278131) + frame)
    pendingFrames.offer(frame)
    pendingBytes.addAndGet(frame.size.toLong())
  }

  /**
   * Callers check the queue is non-empty first; poll on an empty queue returns null and frame.size
   * would then throw.
   */
  private fun pollPending(): DataFrame {
    val frame = pendingFrames.poll()
    pendingBytes.addAndGet(-frame.size.toLong())
    return frame
  }

  private fun peekPending(): DataFrame {
    return pendingFrames.peek()
  }

  /**
   * Sets both transports to null without closing any session.
   */
  private fun clearTransports() {
    transport.set(null)
    lastTransport.set(null)
  }

  // Log and error texts are kept encoded and resolved by index and key on first use.
  private companion object {
    val LOG = Logger.getInstance(FrameConnection::class.java)
    /**
     * Slots filled in order by the init block; decodeString reads them by index.
     */
    val encodedStrings: Array<String?> = arrayOfNulls(51)
    /**
     * Cache of resolved texts, so each index is decoded once.
     */
    val decodedStrings: Array<String?> = arrayOfNulls(51)

    init {
      var count = 0
      // Each triple holds a blob, the length of its first segment, and a seed; empty blobs are
      // skipped.
      for ((blob, firstLength, seed) in listOf(Triple("", 8, 105), Triple("", 9, 50))) {
        if (blob.isEmpty()) continue
        var position = 0
        var length = firstLength
        while (true) {
          // Takes the current segment; after the first, each segment's length is stored in the
          // char just before it.
          val chars = blob.substring(position, position + length).toCharArray()
          for (i in chars.indices) {
            // Mask picked by position modulo 7 and combined with the blob's seed before the XOR.
            val mask = when (i % 7) {
              0 -> 97; 1 -> 8; 2 -> 24; 3 -> 43; 4 -> 109; 5 -> 45
              else -> 85
            }
            chars[i] = (chars[i].code xor (seed xor mask)).toChar()
          }
          encodedStrings[count++] = String(chars).intern()
          position += length
          if (position >= blob.length) break
          // Reads the next segment's length and steps past that length char.
          length = blob[position].code
          position++
        }
      }
    }

    /**
     * Returns an empty string when the index is out of range or its slot is empty or null, so a
     * log line then simply misses that part.
     */
    fun decodeString(id: Int, seed: Int, salt: Int): String {
      // The three arguments combine into a 16-bit slot index; getOrNull below turns indexes at or
      // above 51 into the empty result.
      val index = (id xor salt xor 0x198) and 0xffff
      if (encodedStrings.getOrNull(index).isNullOrEmpty()) return ""
      // Uses the cached result when present; two threads may decode the same slot at once, which
      // yields the same text.
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The first char's low byte picks an offset from this table; values outside 0 to 254 fall to
      // the else branch.
      val offset = when (chars[0].code and 0xff) {
        0 -> 103; 1 -> 162; 2 -> 125; 3 -> 51; 4 -> 66; 5 -> 82; 6 -> 207; 7 -> 77
        8 -> 181; 9 -> 90; 10 -> 185; 11 -> 246; 12 -> 59; 13 -> 157; 14 -> 11; 15 -> 20
        16 -> 120; 17 -> 80; 18 -> 108; 19 -> 146; 20 -> 24; 21 -> 15; 22 -> 255; 23 -> 44
        24 -> 101; 25 -> 239; 26 -> 105; 27 -> 136; 28 -> 232; 29 -> 10; 30 -> 86; 31 -> 93
        32 -> 218; 33 -> 50; 34 -> 211; 35 -> 55; 36 -> 5; 37 -> 250; 38 -> 81; 39 -> 183
        40 -> 208; 41 -> 1; 42 -> 156; 43 -> 114; 44 -> 57; 45 -> 118; 46 -> 147; 47 -> 21
        48 -> 78; 49 -> 223; 50 -> 26; 51 -> 123; 52 -> 236; 53 -> 54; 54 -> 69; 55 -> 30
        56 -> 47; 57 -> 41; 58 -> 75; 59 -> 27; 60 -> 68; 61 -> 42; 62 -> 166; 63 -> 110
        64 -> 143; 65 -> 73; 66 -> 221; 67 -> 6; 68 -> 168; 69 -> 96; 70 -> 159; 71 -> 231
        72 -> 140; 73 -> 104; 74 -> 180; 75 -> 220; 76 -> 196; 77 -> 76; 78 -> 28; 79 -> 43
        80 -> 14; 81 -> 194; 82 -> 23; 83 -> 127; 84 -> 204; 85 -> 91; 86 -> 35; 87 -> 128
        88 -> 248; 89 -> 145; 90 -> 188; 91 -> 33; 92 -> 135; 93 -> 19; 94 -> 228; 95 -> 119
        96 -> 190; 97 -> 152; 98 -> 126; 99 -> 230; 100 -> 170; 101 -> 153; 102 -> 98; 103 -> 16
        104 -> 150; 105 -> 29; 106 -> 97; 107 -> 48; 108 -> 199; 109 -> 64; 110 -> 192; 111 -> 219
        112 -> 12; 113 -> 141; 114 -> 242; 115 -> 63; 116 -> 238; 117 -> 226; 118 -> 197; 119 -> 148
        120 -> 61; 121 -> 179; 122 -> 25; 123 -> 213; 124 -> 2; 125 -> 154; 126 -> 45; 127 -> 62
        128 -> 158; 129 -> 17; 130 -> 227; 131 -> 161; 132 -> 160; 133 -> 251; 134 -> 133; 135 -> 88
        136 -> 71; 137 -> 234; 138 -> 49; 139 -> 191; 140 -> 144; 141 -> 3; 142 -> 178; 143 -> 249
        144 -> 217; 145 -> 139; 146 -> 7; 147 -> 189; 148 -> 151; 149 -> 171; 150 -> 214; 151 -> 132
        152 -> 92; 153 -> 58; 154 -> 134; 155 -> 253; 156 -> 111; 157 -> 117; 158 -> 164; 159 -> 36
        160 -> 56; 161 -> 31; 162 -> 244; 163 -> 0; 164 -> 149; 165 -> 94; 166 -> 8; 167 -> 116
        168 -> 32; 169 -> 4; 170 -> 193; 171 -> 130; 172 -> 187; 173 -> 138; 174 -> 186; 175 -> 177
        176 -> 74; 177 -> 9; 178 -> 229; 179 -> 131; 180 -> 53; 181 -> 216; 182 -> 106; 183 -> 67
        184 -> 112; 185 -> 107; 186 -> 172; 187 -> 34; 188 -> 40; 189 -> 163; 190 -> 115; 191 -> 212
        192 -> 254; 193 -> 203; 194 -> 215; 195 -> 200; 196 -> 122; 197 -> 245; 198 -> 89; 199 -> 252
        200 -> 155; 201 -> 195; 202 -> 79; 203 -> 233; 204 -> 205; 205 -> 95; 206 -> 235; 207 -> 100
        208 -> 247; 209 -> 184; 210 -> 175; 211 -> 46; 212 -> 60; 213 -> 87; 214 -> 85; 215 -> 137
        216 -> 65; 217 -> 169; 218 -> 237; 219 -> 72; 220 -> 99; 221 -> 165; 222 -> 241; 223 -> 102
        224 -> 206; 225 -> 182; 226 -> 243; 227 -> 174; 228 -> 142; 229 -> 201; 230 -> 37; 231 -> 129
        232 -> 18; 233 -> 202; 234 -> 38; 235 -> 173; 236 -> 13; 237 -> 113; 238 -> 209; 239 -> 39
        240 -> 124; 241 -> 84; 242 -> 52; 243 -> 83; 244 -> 167; 245 -> 22; 246 -> 240; 247 -> 224
        248 -> 225; 249 -> 198; 250 -> 109; 251 -> 70; 252 -> 176; 253 -> 121; 254 -> 210
        else -> 222
      }
      // The low byte of seed XOR salt feeds the even-position key and the next byte feeds the odd
      // one, each reduced by the offset modulo 256.
      val key = seed xor salt
      var evenKey = (key and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((key and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      // Even and odd positions use separate rolling keys; each key is rotated right by 3 bits
      // within a byte and mixed with the char just decoded, e.g. a key of 0x01 rotates to 0x20
      // before the XOR.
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
      // Interned and cached, so later calls with the same index return this same instance.
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
