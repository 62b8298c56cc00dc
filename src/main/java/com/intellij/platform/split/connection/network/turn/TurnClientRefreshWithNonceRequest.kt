package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import org.ice4j.message.Message

/**
 * Updates the allocation lifetime of the [TurnClient] from a refresh response sent with a nonce.
 */
internal class TurnClientRefreshWithNonceRequest(private val turnClient: TurnClient) {

  suspend operator fun invoke(resultMessage: Message): Message {
    turnClient.updateAllocationLifetime(TurnAttributeCollector.getLifetime(resultMessage))

    return resultMessage
  }
}
