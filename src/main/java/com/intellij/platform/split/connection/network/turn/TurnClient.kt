/*
 * Runs a TURN client over a shared datagram socket and hears only packets whose source is the
 * server. Every request goes through exchange, which sends it with transact. transact retransmits
 * under one transaction ID until receive completes its pending future. After a 401 or 438,
 * exchange updates the long-term credentials from the error and sends once more. start must run
 * first: its Allocate installs the allocation, ending any previous one's lifetime, and launches
 * the keep-alive loop once. Permissions are tracked per peer IP with expiry marks; channel entries
 * live in socket.peersByChannel, which receive also reads.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import com.intellij.platform.split.connection.network.turn.data.TurnAllocation
import com.intellij.platform.split.connection.network.turn.data.TurnChannelInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.withTimeoutOrNull
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.RequestedTransportAttribute
import org.ice4j.message.ChannelData
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.message.Response
import org.ice4j.security.LongTermCredential
import org.ice4j.security.LongTermCredentialSession
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID

/**
 * A TURN (RFC 5766) client over UDP: it allocates a relayed address on [server], authenticating with [user] and
 * [password] in the realm the server names, and relays datagrams to peers through [socket]. Everything ends with [lifetime].
 * Allocation and channels count as due for refresh [refreshMargin] before they expire.
 */
class TurnClient(
  private val lifetime: Lifetime,
  private val underlying: IDatagramSocketWrapper,
  private val server: InetSocketAddress,
  private val user: String,
  private val password: String,
  private val refreshMargin: Duration = 60.seconds,
) {
  /**
   * Set by the first start only, so repeated starts launch just one keep-alive loop.
   */
  val isKeepAliveThreadRunning = AtomicBoolean(false)
  val socket = TurnDatagramSocketWrapper(this)

  private val stack = StunStack()
  /**
   * Futures of in-flight transactions, keyed by transaction ID string; an entry exists only while
   * transact waits.
   */
  private val pending = ConcurrentHashMap<String, CompletableFuture<Message>>()
  private val allocation = AtomicReference<TurnAllocation?>()
  /**
   * Keyed by IP without port, as TURN permissions are per IP address; the value is when the
   * permission lapses.
   */
  private val permissions = ConcurrentHashMap<InetAddress, TimeSource.Monotonic.ValueTimeMark>()

  /**
   * Written by updateCredentials and read by transact, which can run on different threads.
   */
  @Volatile
  private var credentials: LongTermCredentialSession? = null

  init {
    underlying.adviseOnSpecificAddressPackets(lifetime, server, ::receive)
    lifetime.onTermination { stack.shutDown() }
  }

  /** Allocates the relayed address, then keeps it and its channels alive, checking every [refreshDelay] ms. */
  suspend fun start(refreshDelay: Long) {
    exchange({ MessageFactory.createAllocateRequest(RequestedTransportAttribute.UDP, false) },
             { TurnClientAllocateTurnRequest(this)(it) },
             { TurnClientAllocateWithAuthTurnRequest(this)(it) })
    // A second start still sends another Allocate; only the loop is not launched twice.
    if (isKeepAliveThreadRunning.compareAndSet(false, true)) {
      lifetime.launch { KeepAliveLoop(this@TurnClient, lifetime, refreshDelay).keepAlive() }
    }
  }

  fun getActiveAllocationOrNull(): TurnAllocation? = allocation.get()

  suspend fun refreshAllocation() {
    // Asks for 600 s; a 438 stale-nonce answer is retried with the new nonce.
    exchange({ MessageFactory.createRefreshRequest(ALLOCATION_LIFETIME_SECONDS) },
             { TurnClientRefreshAllocationRequest(this)(it) },
             { TurnClientRefreshWithNonceRequest(this)(it) })
  }

  private suspend fun createPermission(peerAddress: TransportAddress) {
    exchange({ tid -> MessageFactory.createCreatePermissionRequest(peerAddress, tid) },
             { TurnClientCreatePermissionRequest(this, peerAddress)(it) },
             { TurnClientCreatePermissionRequest(this, peerAddress)(it) })
  }

  suspend fun channelBind(channelNumber: Char, peerAddress: TransportAddress) {
    exchange({ tid -> MessageFactory.createChannelBindRequest(channelNumber, peerAddress, tid) },
             { TurnClientChannelBindRequest(this, channelNumber, peerAddress)(it) },
             { TurnClientChannelBindWithNonceRequest(this, channelNumber, peerAddress)(it) })
    // Reached only after success. A successful ChannelBind also installs or refreshes the peer's
    // permission, so its mark is renewed.
    updatePeerPermissions(peerAddress)
  }

  /** Binds [channelNumber] to [peerAddress], creating the permission for the peer's IP first unless it holds. */
  internal suspend fun bindChannelWithPermission(channelNumber: Char, peerAddress: TransportAddress) {
    // True for a missing entry (null) as well as an expired one; e.g. 301 s after the last mark, a
    // new permission is created.
    if (permissions[peerAddress.address]?.hasNotPassedNow() != true) {
      createPermission(peerAddress)
    }
    channelBind(channelNumber, peerAddress)
  }

  fun activateAllocationFromSuccessResponse(message: Message) {
    val relayedAddress = TurnAttributeCollector.getXorAddress(message, Attribute.XOR_RELAYED_ADDRESS)
    val next = TurnAllocation(relayedAddress, lifetime.createNested(), TurnAttributeCollector.getLifetime(message), refreshMargin)
    // Ends the replaced allocation's nested lifetime, and with it whatever was bound to it; the
    // first call finds null.
    allocation.getAndSet(next)?.lifetime?.terminate()
    logger.info("TURN allocation on $server relays at $relayedAddress")
  }

  /**
   * An existing entry for the number is returned as it is, even if it was bound to another peer.
   */
  fun getOrPutChannelInfo(channelNumber: Char, peerAddress: TransportAddress): TurnChannelInfo =
    socket.peersByChannel.getOrPut(channelNumber) { TurnChannelInfo(channelNumber, peerAddress, refreshMargin) }

  fun updatePeerPermissions(peerAddress: TransportAddress) {
    permissions[peerAddress.address] = TimeSource.Monotonic.markNow() + TurnChannelInfo.PERMISSION_LIFETIME
  }

  fun updateAllocationLifetime(lifetimeSeconds: Int) {
    allocation.get()?.updateLifetime(lifetimeSeconds)
  }

  @Throws(IOException::class)
  internal fun sendChannelData(channelNumber: Char, data: ByteArray) {
    // Channel data is not a transaction: it is sent once to the server, with no response awaited.
    underlying.send(ChannelData().apply { this.channelNumber = channelNumber; setData(data) }.encode(false), server)
  }

  /**
   * Runs one request: [onSuccess] applies a success response; after a 401 or a 438 the request is sent again with the
   * credentials and nonce of that error response, and [onRetriedSuccess] applies its success response.
   */
  private suspend fun exchange(
    build: (ByteArray) -> Request,
    onSuccess: suspend (Message) -> Message,
    onRetriedSuccess: suspend (Message) -> Message,
  ) {
    val response = transact(build)
    if (response.isSuccessResponse) {
      onSuccess(response)
      return
    }
    val code = TurnAttributeCollector.getErrorCode(response)
    // A response without ERROR-CODE gives null and is treated as a failure too.
    if (code != ErrorCodeAttribute.UNAUTHORIZED && code != ErrorCodeAttribute.STALE_NONCE) {
      throw failure(response)
    }
    updateCredentials(response)
    // transact builds a fresh request with a new transaction ID and now attaches the credentials.
    // A second failure, even another 401, is thrown.
    val retried = transact(build)
    if (!retried.isSuccessResponse) {
      throw failure(retried)
    }
    onRetriedSuccess(retried)
  }

  private fun failure(response: Response) =
    TurnError("TURN request 0x${response.messageType.code.toString(16)} to $server failed: ${TurnAttributeCollector.describeError(response)}")

  private fun updateCredentials(response: Response) {
    val realm = TurnAttributeCollector.getRealm(response)
    val nonce = TurnAttributeCollector.getNonce(response)
    val current = credentials
    // Same realm or none given means a stale nonce, so only the nonce is replaced.
    if (current != null && (realm == null || current.realmEquals(realm))) {
      current.nonce = nonce
      return
    }
    if (realm == null) throw failure(response)
    val session = LongTermCredentialSession(LongTermCredential(user, password), realm)
    session.nonce = nonce
    // The new session is registered before the old one is unregistered, so there is no moment with
    // neither.
    stack.credentialsManager.registerAuthority(session)
    current?.let { stack.credentialsManager.unregisterAuthority(it) }
    credentials = session
  }

  /** Sends a request as one transaction, retransmitting it as RFC 5389 §7.2.1 says, and returns its response. */
  private suspend fun transact(build: (ByteArray) -> Request): Response {
    val tid = TransactionID.createNewTransactionID().bytes
    val request = build(tid)
    request.transactionID = tid
    credentials?.addAttributes(request)
    val bytes = request.encode(stack)
    val key = TransactionID.toString(tid)
    val future = CompletableFuture<Message>()
    // Registered before the first send, so a fast response cannot arrive unmatched.
    pending[key] = future
    try {
      // Waits 500, 1000, 2000, 4000, 8000 and 16000 ms after sends 1 to 6, and 8000 ms after the
      // seventh: 39.5 s in all before giving up.
      var timeout = INITIAL_RTO_MS
      for (attempt in 1..MAX_TRANSMISSIONS) {
        underlying.send(bytes, server)
        val wait = if (attempt == MAX_TRANSMISSIONS) LAST_WAIT_MS else timeout
        // Retransmissions share the transaction ID, so any attempt's response completes the same
        // future. A copy is awaited so that a timed-out wait leaves the registered future open.
        val response = withTimeoutOrNull(wait) { TurnClientSendRequestResponse(future.copy())() }
        if (response != null) return response as Response
        timeout *= 2
      }
    }
    catch (e: IOException) {
      throw TurnError("cannot send a TURN request to $server", e)
    }
    finally {
      // Removed on every exit, so a late response finds no future and is ignored.
      pending.remove(key)
    }
    throw TurnError("no response from TURN server $server")
  }

  private fun receive(bytes: ByteArray) {
    try {
      // ChannelData is not a STUN message, so it is recognised and handled before Message.decode.
      if (ChannelData.isChannelDataMessage(bytes)) {
        val channelData = ChannelData.decode(bytes, 0.toChar())
        // Data on a channel with no entry is dropped.
        socket.peersByChannel[channelData.channelNumber]?.let { socket.receive(it.peerAddress, channelData.data) }
        return
      }
      val message = Message.decode(bytes, 0, bytes.size)
      when {
        message is Response -> pending[TransactionID.toString(message.transactionID)]?.complete(message)
        message.messageType == Message.DATA_INDICATION ->
          socket.receive(TurnAttributeCollector.getXorAddress(message, Attribute.XOR_PEER_ADDRESS), TurnAttributeCollector.getData(message))
      }
    }
    catch (e: Exception) {
      // A bad packet is logged and dropped so the receive thread keeps running.
      logger.warn("Cannot handle a packet from TURN server $server", e)
    }
    catch (e: TurnError) {
      logger.warn("Cannot handle a packet from TURN server $server", e)
    }
  }

  companion object {
    val logger: Logger = Logger.getInstance(TurnClient::class.java)

    private const val ALLOCATION_LIFETIME_SECONDS = 600
    private const val INITIAL_RTO_MS = 500L
    private const val MAX_TRANSMISSIONS = 7
    private const val LAST_WAIT_MS = 16 * INITIAL_RTO_MS
  }
}
