/*
 * Runs the client side of one QUIC connection to a single peer over a shared datagram socket,
 * using the native quiche library through JNA, and exposes it as byte-array queues plus a reactive
 * connection state. Construction registers socket callbacks, creates the native connection and
 * starts one daemon thread that owns that connection until it exits and frees it. Socket callbacks
 * and send-queue remainders push tokens into wakeupQueue; the thread sleeps on it for at most
 * quiche's next timeout, then feeds queued datagrams in, fires timers, updates the state, drains
 * readable streams into receivedQueue, writes toSendQueue onto one stream and flushes outgoing
 * packets. Ending the lifetime hands the thread to ThreadUtil.gracefullyJoinThread and then sets
 * ClosedState. Log and configuration strings come from a salted string table in the companion
 * object.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.QuicheCommon.assertQuicheError
import com.intellij.platform.split.connection.network.quic.QuicheCommon.getQuicheErrorName
import com.intellij.platform.split.connection.network.quic.QuicheCommon.isQuicheErrDone
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toBoolean
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toByte
import com.intellij.platform.split.connection.network.quic.QuicheCommon.toNativeSize
import com.intellij.platform.split.connection.state.ClosedState
import com.intellij.platform.split.connection.state.ConnectedState
import com.intellij.platform.split.connection.state.ConnectionState
import com.intellij.platform.split.connection.state.ConnectingState
import com.intellij.platform.split.connection.state.FailedState
import com.intellij.platform.split.connection.state.ReactiveProperty
import com.jetbrains.quiche.stubs.quiche_recv_info
import com.jetbrains.quiche.stubs.quiche_send_info
import com.jetbrains.rd.platform.codeWithMe.util.ThreadUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.string.printToString
import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.BlockingDeque
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * All arguments are fixed for the instance: idleTimeout goes into the quiche config, and hostName
 * is passed to quiche_connect as the server name.
 */
class QuicClientStreamTransport(
  private val lifetime: Lifetime,
  private val localSocket: IDatagramSocketWrapper,
  private val peer: InetSocketAddress,
  private val hostName: String,
  private val idleTimeout: Duration,
) : QuicStreamTransport() {
  /**
   * Used as the prefix of every log line this class writes, so messages from several transports
   * can be told apart by their peer address.
   */
  override val name: String =
    "${decryptString(-1191164160 - -19821, -1191164160 - -(-21757).toChar().code, 51832856465786L.toInt())}$peer"

  /**
   * Native handle from quiche_connect; after construction only the QUIC thread touches it, and
   * that thread frees it in its finally block, so nothing may use it once the thread has exited.
   */
  private val connection: PointerByReference

  /**
   * Written by the QUIC thread and by lifetime termination; observers see it through connected,
   * and the loop at 148 runs only while ReactiveProperty.isNotClosed holds for it.
   */
  private val myConnectionState: ReactiveProperty = ReactiveProperty()
  override val connected: ReactiveProperty
    get() = myConnectionState

  /**
   * Filled on the socket callback thread and drained only by the QUIC thread; each entry pairs a
   * sender address with the raw datagram.
   */
  private val socketReceivedDatagrams = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()
  /**
   * Receives one copy of each chunk read from any readable stream, in read order.
   */
  override val receivedQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  /**
   * The QUIC thread takes from the head, and unsent remainders are pushed back to the head, so
   * byte order on the stream is kept.
   */
  override val toSendQueue: BlockingDeque<ByteArray> = LinkedBlockingDeque()
  /**
   * Only the presence of an element matters: each one lets one poll at 161 return before its
   * timeout, and the Boolean value is never read.
   */
  override val wakeupQueue: BlockingDeque<Boolean> = LinkedBlockingDeque()

  /**
   * Both addresses are converted once and reused for quiche_connect and every quiche_recv_info;
   * the `!!` makes construction throw if the socket has no local address.
   */
  private val localSockAddress = getQuicheSockAddr(localSocket.localAddress!!)
  private val peerSockAddr = getQuicheSockAddr(peer)

  init {
    // Long.toInt keeps the low 32 bits; this salt goes with the ids used in this block so
    // decryptString selects the intended entries.
    val stringSalt = 51832856465786L.toInt()

    // asNullable turns the absent previous value of the first notification into null, which
    // describeStateChange prints as "initial".
    myConnectionState.adviseWithPrev(lifetime) { prevState, newState ->
      logger.info(describeStateChange(prevState.asNullable, newState))
    }

    // Datagrams from the configured peer are queued tagged with peer itself, and the thread is
    // woken so they are processed without waiting for the connection timeout.
    localSocket.adviseOnSpecificAddressPackets(lifetime, peer) { datagramBytes ->
      val lambdaSalt = 101979934364472L.toInt()
      if (logger.isTraceEnabled) {
        logger.trace(name +
                     decryptString(-230945340 - -(-14248).toChar().code, -230945340 - -(-31698).toChar().code, lambdaSalt) +
                     peer.printToString() +
                     decryptString(-230945340 - -(-14247).toChar().code, 230945340 - (-12253).toChar().code, lambdaSalt) +
                     datagramBytes.size)
      }
      socketReceivedDatagrams.add(peer to datagramBytes)
      wakeupQueue.add(true)
    }
    // Datagrams from any other address are only traced here; nothing is queued, so they never
    // reach the QUIC connection.
    localSocket.adviseOnRemainingPackets(lifetime) { receivedPeer, datagramBytes ->
      val lambdaSalt = 128170335759939L.toInt()
      if (logger.isTraceEnabled) {
        logger.trace(name +
                     decryptString(78248790 + (-20459).toChar().code, -78248790 + -(-1120).toChar().code, lambdaSalt) +
                     receivedPeer.printToString() +
                     decryptString(78248790 + (-20464).toChar().code, -78248790 + -(-23224).toChar().code, lambdaSalt) +
                     datagramBytes.size)
      }
    }
    // Pre-loads one token so the thread's first poll returns at once and the first handshake
    // packets go out without waiting for a timeout.
    wakeupQueue.add(true)

    // Must run before the thread below starts, because quicThread reads connection on its first
    // pass.
    connection = quicConnection()

    if (logger.isTraceEnabled) {
      logger.trace(name + decryptString(-1191164160 - -19822, 1191164160 - 19830, stringSalt))
    }

    // A daemon thread does not keep the JVM alive; the name carries the peer so the thread can be
    // found in dumps.
    val quicThread: Thread = thread(isDaemon = true,
                                    name = decryptString(-1191164160 - -19823, 1191164160 - 19288, stringSalt) + peer,
                                    priority = Thread.MAX_PRIORITY) {
      quicThread()
    }

    // gracefullyJoinThread is called before the state change; setIfChanged avoids a second
    // notification when the loop has already set ClosedState.
    lifetime.onTermination {
      val lambdaSalt = 27431565985098L.toInt()
      if (logger.isTraceEnabled) {
        logger.trace(name + decryptString(390064320 + (-10333).toChar().code, 390064320 + (-18690).toChar().code, lambdaSalt))
      }
      ThreadUtil.gracefullyJoinThread(quicThread)
      myConnectionState.setIfChanged(ClosedState)
    }
  }

  private fun quicConnection(): PointerByReference {
    val stringSalt = 20711140152527L.toInt()
    // The 16-byte source connection ID is random for each connection.
    val scid = Random.nextBytes(16)
    val config = QuicheConfig()
    config.setCommonSensibleOptions(idleTimeout)
    // Two protocol identifiers from the string table are offered through setSupportedProtocols.
    config.setSupportedProtocols(
      decryptString(-807915480 - -(-7763).toChar().code, 807784410 + (-19462).toChar().code, stringSalt),
      decryptString(-807915480 - -(-7764).toChar().code, -807915480 - -(-9869).toChar().code, stringSalt)
    )

    // Inside with, quicheSockAddr and nativeSize belong to localSockAddress, so the arguments are
    // the local address pair followed by the peer pair, in that order.
    return with(localSockAddress) {
      Quiche.library.quiche_connect(
        hostName,
        scid,
        NativeSize(scid.size.toLong()),
        quicheSockAddr, nativeSize,
        peerSockAddr.quicheSockAddr, peerSockAddr.nativeSize,
        config.pointer
      )
    }
  }

  /**
   * Each pass runs wait, receive, timers, state, read, write and flush in that order. Any
   * Throwable moves the state to FailedState, an interrupt only logs, and the finally frees
   * connection and zeroes the reused send-info memory.
   */
  private fun quicThread() {
    val stringSalt = 12496356530503L.toInt()
    // Native backing for quiche_send_info, allocated once and reused for every quiche_conn_send.
    val out = Memory(512L)
    try {
      // input is shared: stream reads land in it, then later in the same pass outgoing packets are
      // built in it, so each read is copied out before the send loop reuses it; 65536 bytes bounds
      // one stream read and one packet.
      val input = ByteBuffer.allocate(65536)
      // One-byte flag filled by quiche_conn_stream_recv; a non-zero value means the peer finished
      // the stream.
      val fin = ByteBuffer.allocate(1)
      logger.info(name + decryptString(1998293220 + 4986, -1998293220 - 2357, stringSalt))
      while (ReactiveProperty.isNotClosed(myConnectionState)) {
        if (logger.isTraceEnabled) {
          logger.trace(name +
                       decryptString(1998293220 + 4981, -1998293220 - 4518, stringSalt) +
                       Quiche.library.quiche_conn_timeout_as_millis(connection) +
                       decryptString(1998293220 + 4980, -1998293220 - 22612, stringSalt))
        }
        val timeoutNs = Quiche.library.quiche_conn_timeout_as_nanos(connection)
        // Any negative timeout is replaced by one second so the loop still wakes periodically; for
        // example a result of -1 waits 1_000_000_000 ns.
        val timeout = if (timeoutNs < 0) {
          1_000_000_000L
        } else {
          timeoutNs
        }
        // Returns when a token arrives or the timeout elapses; the token's value is discarded, and
        // an interrupt makes poll throw InterruptedException, which ends the thread.
        wakeupQueue.poll(timeout, TimeUnit.NANOSECONDS)
        // Checked again after waking because the lifetime or the state may have changed during the
        // wait.
        if (lifetime.isNotAlive || !ReactiveProperty.isNotClosed(myConnectionState)) {
          logger.info(name +
                      decryptString(1998293220 + 4983, -1998293220 - 7391, stringSalt) +
                      myConnectionState.value +
                      decryptString(1998293220 + 4982, 1998293220 + 2285, stringSalt) +
                      lifetime.isAlive)
          break
        }

        while (true) {
          // Drains every datagram queued so far; the loop ends when poll returns null.
          val (receivedPeer, datagramBytes) = socketReceivedDatagrams.poll() ?: break
          if (logger.isTraceEnabled) {
            logger.trace(name +
                         decryptString(1998293220 + 4961, 1998293220 + 13263, stringSalt) +
                         receivedPeer.printToString() +
                         decryptString(1998293220 + 4960, -1998293220 - 1922, stringSalt) +
                         datagramBytes.size.toNativeSize())
          }
          // Built from the configured peer and local addresses regardless of receivedPeer; the
          // callback at 73 only queues datagrams from peer anyway.
          val recvInfo = quiche_recv_info(
            peerSockAddr.quicheSockAddr,
            peerSockAddr.size(),
            localSockAddress.quicheSockAddr,
            localSockAddress.size()
          )

          val recv = Quiche.library.quiche_conn_recv(
            /* conn = */ connection,
            /* buf = */ ByteBuffer.wrap(datagramBytes),
            /* buf_len = */ datagramBytes.size.toNativeSize(),
            /* info = */ recvInfo
          )

          // The result goes to assertQuicheError; anything it throws reaches the Throwable
          // handler, which publishes FailedState.
          assertQuicheError(decryptString(1998293220 + 4963, -1998293220 - 14524, stringSalt), recv.toLong())
        }

        // Called on every pass, whether the wait ended by timeout or by a token, after incoming
        // datagrams are applied.
        Quiche.library.quiche_conn_on_timeout(connection)

        // Only promotes Connecting to Connected; other states are left alone here.
        if (myConnectionState.value == ConnectingState) {
          val established = Quiche.library.quiche_conn_is_established(connection).toBoolean()
          if (logger.isTraceEnabled) {
            logger.trace(name + decryptString(1998293220 + 4962, -1998293220 - 4890, stringSalt) + established)
          }

          if (established) {
            myConnectionState.set(ConnectedState)
          }
        }

        val isClosed = Quiche.library.quiche_conn_is_closed(connection).toBoolean()
        // A closed connection ends the loop: Connected becomes ClosedState, while still Connecting
        // means the handshake never completed and becomes FailedState. Other states don't break
        // here; the condition at 148 decides for them.
        if (isClosed) {
          val state = myConnectionState.value
          if (state == ConnectedState) {
            myConnectionState.set(ClosedState)
            break
          }
          else if (state == ConnectingState) {
            myConnectionState.set(FailedState(QuicTimeoutException(decryptString(1998293220 + 4957, -1998293220 - 16332, stringSalt))))
            break
          }
        }

        if (ReactiveProperty.isConnected(myConnectionState)) {
          // Stream data is read only in the connected state; the iterator lists streams with
          // pending data and must be freed, hence the finally.
          val streamIterator = Quiche.library.quiche_conn_readable(connection)
          try {
            while (true) {
              // A fresh holder for each stream id returned by the iterator.
              val streamIdPtr = LongByReference()
              if (!Quiche.library.quiche_stream_iter_next(streamIterator, streamIdPtr).toBoolean()) {
                break
              }

              // At most input.capacity() bytes per readable stream per pass; anything beyond stays
              // in quiche for a later pass.
              val readBytes = Quiche.library.quiche_conn_stream_recv(connection, streamIdPtr.value, input, input.capacity().toNativeSize(), fin).toLong()
              assertQuicheError(decryptString(1998293220 + 4956, 1998293220 + 9087, stringSalt), readBytes)

              if (logger.isTraceEnabled) {
                logger.trace(name +
                             decryptString(1998293220 + 4959, -1998293220 - 4402, stringSalt) +
                             streamIdPtr.value + " " + readBytes +
                             decryptString(1998293220 + 4958, 1998293220 + 290, stringSalt))
              }
              // Copies only the bytes read, because input's array is overwritten by the next read
              // and by the send loop.
              receivedQueue.add(input.array().copyOf(readBytes.toInt()))
              // the fin flag of the stream closes the connection
              if (fin[0].toBoolean()) {
                logger.info(name + decryptString(1998293220 + 4969, 1998293220 + 6827, stringSalt))
                // An application close with error code 0 and no reason; a negative result is only
                // logged and the state still becomes ClosedState. quiche_conn_send later in this
                // pass gets the chance to emit the close before the loop condition ends the
                // thread.
                val closeRes = Quiche.library.quiche_conn_close(connection, true.toByte(), 0, Pointer.NULL, 0.toNativeSize())
                if (closeRes < 0) {
                  val quicheErrorName = getQuicheErrorName(closeRes)
                  logger.warn(decryptString(1998293220 + 4968, -1998293220 - 20420, stringSalt) + quicheErrorName)
                }
                myConnectionState.set(ClosedState)
                // Stops reading further streams once the connection is closing.
                break
              }
            }
          }
          finally {
            Quiche.library.quiche_stream_iter_free(streamIterator)
          }
        }

        // Queried again because the receive and timeout steps may have changed it; accepting early
        // data lets stream bytes go out before the handshake finishes.
        val establishedNow = Quiche.library.quiche_conn_is_established(connection).toBoolean()
        val inEarlyData = Quiche.library.quiche_conn_is_in_early_data(connection).toBoolean()
        if (logger.isTraceEnabled) {
          logger.trace(name +
                       decryptString(1998293220 + 4971, -1998293220 - 14422, stringSalt) + establishedNow +
                       decryptString(1998293220 + 4970, 1998293220 + 25469, stringSalt) + inEarlyData)
        }

        if (establishedNow || inEarlyData) {
          while (true) {
            val message = toSendQueue.poll() ?: break
            // Every message goes to stream 4 with fin false, so the stream stays open; in QUIC
            // numbering 4 is a client-initiated bidirectional stream.
            val writeBytesRes = Quiche.library.quiche_conn_stream_send(connection, 4, message, message.size.toNativeSize(), false.toByte()).toLong()
            // Done means quiche cannot take data now, for example when flow control is full; the
            // message goes back to the head untouched and writing stops for this pass.
            if (writeBytesRes.isQuicheErrDone) {
              if (logger.isTraceEnabled) {
                logger.trace(decryptString(1998293220 + 4965, 1998293220 + 24818, stringSalt) + message.size)
              }
              addToSendQueue(message)
              break
            }
            assertQuicheError(decryptString(1998293220 + 4964, 1998293220 + 23759, stringSalt), writeBytesRes)
            // More bytes written than supplied is fatal; the exception reaches the Throwable
            // handler and sets FailedState.
            if (writeBytesRes > message.size) {
              throw IOException(decryptString(1998293220 + 4967, 1998293220 + 18581, stringSalt) + writeBytesRes +
                                decryptString(1998293220 + 4966, 1998293220 + 11307, stringSalt) + message.size)
            }
            // Partial write: for a 1000-byte message with writeBytesRes 600, bytes 600..999 (400
            // bytes) go back to the head and the loop retries them; a 0-byte write re-queues the
            // whole message and breaks so the loop cannot spin.
            if (writeBytesRes < message.size) {
              if (logger.isTraceEnabled) {
                logger.trace(name +
                             decryptString(1998293220 + 5009, -1998293220 - 2132, stringSalt) + writeBytesRes +
                             decryptString(1998293220 + 5008, -1998293220 - 14574, stringSalt) + message.size)
              }
              addToSendQueue(message.copyOfRange(writeBytesRes.toInt(), message.size))
              if (writeBytesRes == 0L) {
                break
              }
            }
          }
        }

        // Emits packets until quiche reports Done, so everything produced in this pass, such as
        // acks, handshake, stream data or a close, is sent before waiting again.
        while (true) {
          input.rewind()
          if (logger.isTraceEnabled) {
            logger.trace(name +
                         decryptString(1998293220 + 5011, 1998293220 + 18264, stringSalt) + input.capacity() +
                         decryptString(1998293220 + 5010, -1998293220 - 28921, stringSalt) + input.printToString())
          }
          val sendInfo = quiche_send_info(out)
          // Writes one packet into input's array; sendBytes is its length.
          val sendBytes = Quiche.library.quiche_conn_send(connection, input, input.capacity().toNativeSize(), sendInfo).toLong()

          if (logger.isTraceEnabled) {
            logger.trace(name +
                         decryptString(1998293220 + 5005, 1998293220 + 20418, stringSalt) + sendBytes +
                         decryptString(1998293220 + 5004, -1998293220 - 10614, stringSalt))
          }

          if (sendBytes.isQuicheErrDone) {
            break
          }

          assertQuicheError(decryptString(1998293220 + 5007, 1998293220 + 5607, stringSalt), sendBytes)
          if (logger.isTraceEnabled) {
            logger.trace(name +
                         decryptString(1998293220 + 5006, -1998293220 - 27598, stringSalt) + sendBytes +
                         decryptString(1998293220 + 5017, -1998293220 - 24057, stringSalt))
          }
          try {
            if (logger.isTraceEnabled) {
              logger.trace(name +
                           decryptString(1998293220 + 5016, 1998293220 + 6193, stringSalt) + sendBytes +
                           decryptString(1998293220 + 5019, -1998293220 - 12659, stringSalt) + localSocket.localAddress.printToString() +
                           decryptString(1998293220 + 5018, -1998293220 - 21045, stringSalt) + peer.printToString())
            }
            val message = input.array().copyOf(sendBytes.toInt())
            // Sent to the configured peer; sendInfo is never read. An IOException only logs, that
            // packet is dropped and the loop continues.
            localSocket.send(message, peer)
          }
          catch (e: IOException) {
            logger.warn(name + decryptString(1998293220 + 5015, -1998293220 - 27763, stringSalt) + e.message, e)
          }
        }
      }
    }
    catch (e: InterruptedException) {
      // An interrupt stops the thread without touching the state; lifetime termination sets
      // ClosedState after gracefullyJoinThread.
      logger.info(name + decryptString(1998293220 + 4993, 1998293220 + 6656, stringSalt))
    }
    catch (e: Throwable) {
      logger.warn(name + decryptString(1998293220 + 4995, -1998293220 - 23281, stringSalt) + e.message, e)
      // Any other failure, including the IOException thrown at 281 and whatever assertQuicheError
      // throws, is published as FailedState.
      myConnectionState.set(FailedState(e))
    }
    finally {
      // Runs on every exit path; no code uses connection afterwards.
      Quiche.library.quiche_conn_free(connection)
      // clear zeroes the 512 bytes of out.
      out.clear()
      logger.info(name + decryptString(1998293220 + 4992, -1998293220 - 23636, stringSalt))
    }
  }

  /**
   * prev is null only for the first notification.
   */
  private fun describeStateChange(prev: ConnectionState?, new: ConnectionState): String = "$name: ${prev ?: "initial"} -> $new"

  private fun addToSendQueue(arr: ByteArray) {
    // Puts the bytes back ahead of newer messages, and the token makes the thread take another
    // pass without waiting for the timeout.
    toSendQueue.addFirst(arr)
    wakeupQueue.add(true)
  }

  companion object {
    private val logger = Logger.getInstance(QuicClientStreamTransport::class.java)
    /**
     * Parallel to decryptedStrings: the same index holds the encoded entry here and its lazily
     * filled decoded form there.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      // Both arrays have 60 slots; decryptString treats an index outside them as a missing entry.
      val strings = arrayOfNulls<String>(60)
      val count = unpackStrings("", '\b', 115, strings, 0)
      // The second call starts at count, so its entries follow those of the first call.
      unpackStrings("", '!', 31, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(60)
    }

    // Splits a packed table of length-prefixed entries and undoes the per-character xor of each entry.
    private fun unpackStrings(packed: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
      // An empty packed string adds nothing and returns start unchanged.
      if (packed.isEmpty()) return start
      var count = start
      // The first entry's length comes from firstLength; each later entry is preceded by one char
      // holding its length.
      var length = firstLength.code
      var offset = 0
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        var index = 0
        do {
          // The mask cycles with period 7 over positions within each entry and is combined with
          // key, so char i becomes char xor key xor mask[i % 7].
          val mask = when (index % 7) {
            0 -> 88
            1 -> 90
            2 -> 120
            3 -> 8
            4 -> 8
            5 -> 41
            else -> 25
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
          index++
        }
        while (index < chars.size)
        // count is the next free slot; returning it lets a later call append after these entries.
        target[count++] = String(chars).intern()
        offset += length
        if (offset >= packed.length) {
          return count
        }
        // The length char is consumed and offset moves to the first char of the next entry.
        length = packed[offset].code
        offset++
      }
    }

    // Decrypts the table entry selected by id and salt once and caches the result.
    private fun decryptString(id: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits of id xor salt xor the constant select the entry, so the same id
      // selects differently under another salt; getOrNull turns an out-of-range index into "".
      val index = (id xor salt xor 0xffffc512.toInt()) and 0xffff
      if (encryptedStrings.getOrNull(index).isNullOrEmpty()) return ""
      // Each slot is decoded at most once; later calls return the cached interned string.
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first encoded char picks a shift from this 256-entry table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 157
          1 -> 95
          2 -> 255
          3 -> 252
          4 -> 171
          5 -> 180
          6 -> 91
          7 -> 40
          8 -> 103
          9 -> 206
          10 -> 64
          11 -> 26
          12 -> 106
          13 -> 16
          14 -> 148
          15 -> 17
          16 -> 170
          17 -> 142
          18 -> 143
          19 -> 104
          20 -> 1
          21 -> 45
          22 -> 98
          23 -> 164
          24 -> 247
          25 -> 186
          26 -> 83
          27 -> 119
          28 -> 13
          29 -> 110
          30 -> 122
          31 -> 192
          32 -> 240
          33 -> 32
          34 -> 109
          35 -> 137
          36 -> 43
          37 -> 216
          38 -> 181
          39 -> 182
          40 -> 189
          41 -> 140
          42 -> 190
          43 -> 72
          44 -> 207
          45 -> 69
          46 -> 49
          47 -> 149
          48 -> 167
          49 -> 153
          50 -> 220
          51 -> 23
          52 -> 116
          53 -> 75
          54 -> 146
          55 -> 121
          56 -> 50
          57 -> 20
          58 -> 245
          59 -> 71
          60 -> 9
          61 -> 0
          62 -> 4
          63 -> 74
          64 -> 242
          65 -> 118
          66 -> 53
          67 -> 59
          68 -> 215
          69 -> 44
          70 -> 123
          71 -> 162
          72 -> 51
          73 -> 244
          74 -> 24
          75 -> 8
          76 -> 253
          77 -> 34
          78 -> 178
          79 -> 63
          80 -> 10
          81 -> 56
          82 -> 227
          83 -> 58
          84 -> 89
          85 -> 145
          86 -> 160
          87 -> 166
          88 -> 107
          89 -> 92
          90 -> 205
          91 -> 150
          92 -> 82
          93 -> 250
          94 -> 219
          95 -> 198
          96 -> 211
          97 -> 183
          98 -> 42
          99 -> 238
          100 -> 14
          101 -> 11
          102 -> 115
          103 -> 204
          104 -> 233
          105 -> 224
          106 -> 185
          107 -> 237
          108 -> 117
          109 -> 105
          110 -> 7
          111 -> 203
          112 -> 35
          113 -> 68
          114 -> 78
          115 -> 60
          116 -> 231
          117 -> 159
          118 -> 235
          119 -> 175
          120 -> 209
          121 -> 132
          122 -> 139
          123 -> 158
          124 -> 84
          125 -> 67
          126 -> 246
          127 -> 65
          128 -> 29
          129 -> 88
          130 -> 6
          131 -> 2
          132 -> 218
          133 -> 213
          134 -> 241
          135 -> 126
          136 -> 77
          137 -> 194
          138 -> 21
          139 -> 212
          140 -> 196
          141 -> 232
          142 -> 85
          143 -> 202
          144 -> 147
          145 -> 18
          146 -> 193
          147 -> 177
          148 -> 163
          149 -> 127
          150 -> 197
          151 -> 222
          152 -> 154
          153 -> 61
          154 -> 79
          155 -> 66
          156 -> 47
          157 -> 152
          158 -> 131
          159 -> 249
          160 -> 130
          161 -> 87
          162 -> 33
          163 -> 3
          164 -> 22
          165 -> 225
          166 -> 174
          167 -> 37
          168 -> 217
          169 -> 112
          170 -> 5
          171 -> 28
          172 -> 30
          173 -> 243
          174 -> 199
          175 -> 184
          176 -> 125
          177 -> 73
          178 -> 201
          179 -> 86
          180 -> 46
          181 -> 223
          182 -> 52
          183 -> 228
          184 -> 156
          185 -> 15
          186 -> 57
          187 -> 173
          188 -> 248
          189 -> 62
          190 -> 165
          191 -> 191
          192 -> 172
          193 -> 93
          194 -> 114
          195 -> 187
          196 -> 12
          197 -> 188
          198 -> 251
          199 -> 111
          200 -> 80
          201 -> 25
          202 -> 221
          203 -> 70
          204 -> 38
          205 -> 99
          206 -> 97
          207 -> 161
          208 -> 168
          209 -> 129
          210 -> 108
          211 -> 134
          212 -> 90
          213 -> 229
          214 -> 19
          215 -> 200
          216 -> 144
          217 -> 234
          218 -> 113
          219 -> 94
          220 -> 96
          221 -> 76
          222 -> 81
          223 -> 48
          224 -> 195
          225 -> 179
          226 -> 124
          227 -> 55
          228 -> 208
          229 -> 226
          230 -> 27
          231 -> 120
          232 -> 36
          233 -> 155
          234 -> 214
          235 -> 41
          236 -> 254
          237 -> 101
          238 -> 236
          239 -> 136
          240 -> 39
          241 -> 176
          242 -> 135
          243 -> 54
          244 -> 31
          245 -> 128
          246 -> 239
          247 -> 100
          248 -> 102
          249 -> 138
          250 -> 169
          251 -> 141
          252 -> 133
          253 -> 210
          254 -> 151
          else -> 230
        }
        // Two running keys: the low byte of seed xor salt minus shift for even positions, the next
        // byte minus shift for odd ones, each wrapped into 0..255; low byte 16 with shift 40 gives
        // 16 - 40 + 256 = 232.
        val mix = seed xor salt
        var evenKey = (mix and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mix and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          val c = chars[i]
          if (i % 2 == 0) {
            chars[i] = (c.code xor evenKey).toChar()
            // After each char the key is rotated right by 3 within 8 bits and xored with the
            // decoded char, so each key depends on all earlier chars of its parity; key 232 and
            // decoded char 65 give 29 xor 65 = 92.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (c.code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
