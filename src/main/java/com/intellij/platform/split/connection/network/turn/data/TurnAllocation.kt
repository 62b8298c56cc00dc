package com.intellij.platform.split.connection.network.turn.data

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.ice4j.TransportAddress
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * An allocation on the TURN server; [lifetime] ends when the allocation is replaced or its client ends.
 */
class TurnAllocation(
  val relayedAddress: TransportAddress,
  val lifetime: LifetimeDefinition,
  lifetimeSeconds: Int,
  private val refreshMargin: Duration,
) {
  @Volatile
  var expiresAt: TimeSource.Monotonic.ValueTimeMark = expiryIn(lifetimeSeconds)
    private set

  /**
   * Due refreshMargin before expiry: with a 600 s lifetime and a 60 s margin, it is due 540 s
   * after the grant.
   */
  val isRefreshRequired: Boolean
    get() = (expiresAt - refreshMargin).hasPassedNow()

  fun updateLifetime(lifetimeSeconds: Int) {
    expiresAt = expiryIn(lifetimeSeconds)
  }

  /**
   * A monotonic mark, so wall-clock changes do not move the expiry.
   */
  private fun expiryIn(lifetimeSeconds: Int) = TimeSource.Monotonic.markNow() + lifetimeSeconds.seconds
}
