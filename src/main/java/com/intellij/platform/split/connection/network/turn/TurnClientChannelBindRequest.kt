/*
 * Marks the client's channel entry for this channel number and peer address active when the
 * message is handled, then returns the message unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.ChannelState
import org.ice4j.TransportAddress
import org.ice4j.message.Message

internal class TurnClientChannelBindRequest(
  private val client: TurnClient,
  private val channelNumber: Char,
  private val peerAddress: TransportAddress,
) {

  suspend operator fun invoke(message: Message): Message {
    val info = client.getOrPutChannelInfo(channelNumber, peerAddress)
    info.state.set(ChannelState.ACTIVE)
    // The lifetime restarts on each call, so binding the same channel again refreshes it.
    info.updateChannelLifetimeFromNow()
    return message
  }
}
