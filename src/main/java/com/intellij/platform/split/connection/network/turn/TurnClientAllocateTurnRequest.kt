/*
 * Activates the client's allocation from the given allocate response message, then returns that
 * same message unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import org.ice4j.message.Message

internal class TurnClientAllocateTurnRequest(
  private val client: TurnClient,
) {

  suspend operator fun invoke(message: Message): Message {
    client.activateAllocationFromSuccessResponse(message)
    return message
  }
}
