package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.TransportType
import com.jetbrains.rd.util.lifetime.Lifetime

/** The transport creators a connection tries; [connect] answers the first transport that gets connected. */
interface CreatorCollection {
  fun getCreators(): List<TransportCreator>

  fun addCreator(creator: TransportCreator)

  fun addCreators(creators: List<TransportCreator>)

  fun findCreators(transportType: TransportType): List<TransportCreator>

  /**
   * Suspends until a creator's transport gets connected; the attempts run within [lifetime].
   */
  suspend fun connect(lifetime: Lifetime): TransportInfo
}
