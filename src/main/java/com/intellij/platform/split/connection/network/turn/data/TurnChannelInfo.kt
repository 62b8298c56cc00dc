package com.intellij.platform.split.connection.network.turn.data

import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * A channel of the allocation bound to [peerAddress].
 */
class TurnChannelInfo(
  val channelNumber: Char,
  val peerAddress: InetSocketAddress,
  private val refreshMargin: Duration,
) {
  val state = AtomicReference(ChannelState.BINDING)

  @Volatile
  var expiresAt: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()
    private set

  /**
   * A BINDING channel is never due. With 300 s and a 60 s margin, an active channel is due 240 s
   * after its bind.
   */
  val isRefreshRequired: Boolean
    get() = state.get() == ChannelState.ACTIVE && (expiresAt - refreshMargin).hasPassedNow()

  /** A successful ChannelBind renews both the channel (600 s) and the peer's permission (300 s), so the shorter counts. */
  fun updateChannelLifetimeFromNow() {
    expiresAt = TimeSource.Monotonic.markNow() + PERMISSION_LIFETIME
  }

  companion object {
    val PERMISSION_LIFETIME = 300.seconds
  }
}
