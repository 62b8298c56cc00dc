/*
 * Lays out a Java socket address in native memory as the sockaddr structure named above, so it can
 * be passed to quiche together with its size.
 */
package com.intellij.platform.split.connection.network.quic

import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetSocketAddress

/** A native `sockaddr_in`/`sockaddr_in6` (Linux layout) for quiche. */
class QuicheSockAddr(val quicheSockAddr: Memory) {
  val nativeSize: NativeSize = NativeSize(quicheSockAddr.size())

  fun size(): Int = quicheSockAddr.size().toInt()
}

fun getQuicheSockAddr(address: InetSocketAddress): QuicheSockAddr {
  val ip = address.address
  val ipv4 = ip is Inet4Address
  val memory = Memory(if (ipv4) 16L else 28L)
  // Zeroing leaves flow info and padding at zero.
  memory.clear()
  memory.setShort(0, (if (ipv4) 2 else 10).toShort())
  // The port goes big-endian at offsets 2 and 3: 443 becomes 0x01, 0xBB.
  memory.setByte(2, (address.port shr 8).toByte())
  memory.setByte(3, address.port.toByte())
  memory.write(if (ipv4) 4 else 8, ip.address, 0, ip.address.size)
  if (ip is Inet6Address) memory.setInt(24, ip.scopeId)
  return QuicheSockAddr(memory)
}
