package com.intellij.platform.split.connection.network.turn.data

enum class ChannelState {
  /** A ChannelBind for the channel has been sent but has not succeeded yet. */
  BINDING,
  /**
   * Set once a ChannelBind succeeds; only ACTIVE channels are ever due for refresh.
   */
  ACTIVE,
}
