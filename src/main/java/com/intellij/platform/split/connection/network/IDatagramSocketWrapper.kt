package com.intellij.platform.split.connection.network

import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A datagram socket whose incoming packets are dispatched by source address.
 */
interface IDatagramSocketWrapper {
  val localAddress: InetSocketAddress?

  /** Calls [handler] with every packet from [address] while [lifetime] is alive. */
  fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)

  /** Calls [handler] with every packet from an address that has no handler of its own. */
  fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit)

  /**
   * Sends one datagram; an IOException from the socket reaches the caller.
   */
  @Throws(IOException::class)
  fun send(data: ByteArray, address: InetSocketAddress)
}

/**
 * The handlers advised on an [IDatagramSocketWrapper] and the dispatch of a received packet to them.
 */
internal class DatagramHandlers {
  /**
   * One handler per source address: advising an address again replaces the previous handler.
   */
  private val bySource = ConcurrentHashMap<InetSocketAddress, (ByteArray) -> Unit>()
  /**
   * Copy-on-write, so dispatch can iterate while handlers are added or removed from other threads.
   */
  private val remaining = CopyOnWriteArrayList<(InetSocketAddress, ByteArray) -> Unit>()

  fun adviseOnSpecificAddress(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    bySource[address] = handler
    // Removes only if the entry is still this handler, so ending a replaced registration leaves
    // its successor in place.
    lifetime.onTermination { bySource.remove(address, handler) }
  }

  fun adviseOnRemaining(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    remaining.add(handler)
    lifetime.onTermination { remaining.remove(handler) }
  }

  fun dispatch(source: InetSocketAddress, data: ByteArray) {
    // A packet from an address with its own handler never reaches the remaining handlers.
    // Otherwise every remaining handler gets it, in the order advised.
    val handler = bySource[source]
    if (handler != null) {
      handler(data)
    }
    else {
      remaining.forEach { it(source, data) }
    }
  }
}
