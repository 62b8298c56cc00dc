/*
 * Updates the client's permissions for the stored peer address when the message is handled, then
 * returns that message unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import org.ice4j.TransportAddress
import org.ice4j.message.Message

internal class TurnClientCreatePermissionRequest(
  private val client: TurnClient,
  private val transportPeerAddress: TransportAddress,
) {

  suspend operator fun invoke(message: Message): Message {
    client.updatePeerPermissions(transportPeerAddress)
    return message
  }
}
