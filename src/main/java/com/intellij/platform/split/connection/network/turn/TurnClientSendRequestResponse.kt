package com.intellij.platform.split.connection.network.turn

import kotlinx.coroutines.future.await
import org.ice4j.message.Message

/**
 * Suspends until the response to a sent request arrives.
 */
internal class TurnClientSendRequestResponse(
  private val responseFuture: java.util.concurrent.CompletableFuture<Message>,
) {

  suspend operator fun invoke(): Message {
    return responseFuture.await()
  }
}
