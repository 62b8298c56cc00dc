/*
 * Wraps a UDP socket that is bound at construction. A daemon thread receives each datagram into
 * one reused buffer, copies out the received bytes and hands them to the DatagramHandlers dispatch
 * by source address. Sends go straight to the socket. Terminating the lifetime closes the socket,
 * which ends the receive loop.
 */
package com.intellij.platform.split.connection.network

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

private val logger = Logger.getInstance(UdpDatagramSocketWrapper::class.java)

/**
 * An [IDatagramSocketWrapper] over a UDP socket bound to `bindAddress`; a daemon thread receives and dispatches
 * datagrams until [lifetime] ends, which closes the socket.
 */
class UdpDatagramSocketWrapper(lifetime: Lifetime, bindAddress: InetSocketAddress) : IDatagramSocketWrapper {
  private val socket = DatagramSocket(bindAddress)
  private val handlers = DatagramHandlers()

  // Read after binding, so a bind to port 0 shows the port actually chosen.
  override val localAddress: InetSocketAddress = socket.localSocketAddress as InetSocketAddress

  init {
    // Closing unblocks a pending receive with an IOException; the loop then sees the socket closed
    // and stops.
    lifetime.onTermination { socket.close() }
    thread(isDaemon = true, name = "UDP receive $localAddress") { receiveLoop() }
  }

  private fun receiveLoop() {
    val buffer = ByteArray(MAX_DATAGRAM_SIZE)
    val packet = DatagramPacket(buffer, buffer.size)
    while (!socket.isClosed) {
      try {
        socket.receive(packet)
        // Handlers run on this receive thread, so a slow handler delays every later datagram.
        handlers.dispatch(packet.socketAddress as InetSocketAddress, buffer.copyOf(packet.length))
      }
      catch (e: IOException) {
        // Failures after close are expected at shutdown and are not logged.
        if (!socket.isClosed) logger.warn("UDP receive failed on $localAddress", e)
      }
      catch (e: Exception) {
        logger.error("UDP packet handler failed on $localAddress", e)
      }
    }
  }

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    handlers.adviseOnSpecificAddress(lifetime, address, handler)
  }

  override fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    handlers.adviseOnRemaining(lifetime, handler)
  }

  @Throws(IOException::class)
  override fun send(data: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(data, data.size, address))
  }

  private companion object {
    const val MAX_DATAGRAM_SIZE = 65535
  }
}
