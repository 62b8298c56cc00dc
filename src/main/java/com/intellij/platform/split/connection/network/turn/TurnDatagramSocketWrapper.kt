/*
 * Relays datagrams through a TURN allocation. send resolves the peer's channel number, binding the
 * channel under the wrapper's lock if it is not yet active, then hands the data to the client as
 * ChannelData. receive passes incoming peer datagrams to the handlers registered for that address
 * or for the remaining traffic. Channel numbers come from a counter that only ever increases.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.network.DatagramHandlers
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.data.ChannelState
import com.intellij.platform.split.connection.network.turn.data.TurnChannelInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.ice4j.Transport
import org.ice4j.TransportAddress

private val logger = Logger.getInstance(TurnDatagramSocketWrapper::class.java)

/**
 * The [IDatagramSocketWrapper] over the relayed address of [client]: datagrams go to each peer as ChannelData on the
 * peer's channel, which is bound (with a permission for the peer) on first use: that first [send] blocks until the
 * binding succeeds, so it must not run on the thread that receives the TURN server's packets.
 */
class TurnDatagramSocketWrapper internal constructor(private val client: TurnClient) : IDatagramSocketWrapper {
  // Keyed by channel number; findChannel scans all values to find a peer, so lookup cost grows
  // with the number of peers.
  val peersByChannel = ConcurrentHashMap<Char, TurnChannelInfo>()

  private val handlers = DatagramHandlers()
  // Each newChannelNumber call consumes one number, even when the client returns an already
  // existing channel instead.
  private val nextChannelNumber = AtomicInteger(FIRST_CHANNEL_NUMBER)

  // Null while the client has no active allocation.
  override val localAddress: InetSocketAddress?
    get() = client.getActiveAllocationOrNull()?.relayedAddress

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    handlers.adviseOnSpecificAddress(lifetime, address, handler)
  }

  override fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    handlers.adviseOnRemaining(lifetime, handler)
  }

  @Throws(IOException::class)
  override fun send(data: ByteArray, address: InetSocketAddress) {
    client.sendChannelData(activeChannelOf(address), data)
  }

  internal fun receive(peer: InetSocketAddress, data: ByteArray) {
    handlers.dispatch(peer, data)
  }

  private fun activeChannelOf(peer: InetSocketAddress): Char {
    // Fast path without the lock: a channel that is already active for the peer is returned
    // directly.
    findChannel(peer)?.takeIf { it.state.get() == ChannelState.ACTIVE }?.let { return it.channelNumber }
    // The lock makes concurrent first sends to one peer share a single binding; sends to other
    // unbound peers also wait meanwhile.
    synchronized(this) {
      val peerAddress = TransportAddress(peer, Transport.UDP)
      // Looks up again under the lock, since another thread may have created the channel after the
      // fast-path check.
      val channel = findChannel(peer) ?: client.getOrPutChannelInfo(newChannelNumber(), peerAddress)
      if (channel.state.get() != ChannelState.ACTIVE) {
        logger.debug { "Binding channel ${channel.channelNumber.code.toString(16)} to $peer" }
        try {
          // The blocking send waits here until the suspend binding call completes.
          runBlocking { client.bindChannelWithPermission(channel.channelNumber, peerAddress) }
        }
        catch (e: TurnError) {
          // TurnError extends Error, not IOException, so it is wrapped to fit send's declared
          // exception.
          throw IOException("cannot bind a TURN channel to $peer", e)
        }
      }
      return channel.channelNumber
    }
  }

  private fun findChannel(peer: InetSocketAddress) = peersByChannel.values.firstOrNull { it.peerAddress == peer }

  private fun newChannelNumber(): Char {
    val number = nextChannelNumber.getAndIncrement()
    // After 4096 numbers (0x4000 through 0x4FFF), the next call gets 0x5000 and throws; the
    // counter still advances on every failing call.
    if (number > LAST_CHANNEL_NUMBER) throw IOException("no TURN channel number left")
    return number.toChar()
  }

  private companion object {
    const val FIRST_CHANNEL_NUMBER = 0x4000
    const val LAST_CHANNEL_NUMBER = 0x4FFF
  }
}
