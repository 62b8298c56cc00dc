/*
 * Adapts a ReactiveProperty into a Flow. Each collector gets its own subscription lifetime, which
 * ends when collection stops.
 */
package com.intellij.platform.split.connection.state

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

/** Emits the property's current value, then each change, while collected. */
class ValueFlow(property: ReactiveProperty) : Flow<ConnectionState> by callbackFlow({
  val definition = LifetimeDefinition()
  /**
   * Because the buffer is unlimited, trySend never drops a change for lack of space, even for a
   * slow collector.
   */
  property.advise(definition) { trySend(it) }
  /**
   * Terminating the definition removes the subscription once the collector cancels or completes.
   */
  awaitClose { definition.terminate() }
}).buffer(Channel.UNLIMITED)
