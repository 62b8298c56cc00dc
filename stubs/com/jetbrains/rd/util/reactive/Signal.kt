// Stand-in for the rd Signal: fires each value to every handler whose lifetime is still alive.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class Signal<T> : ISource<T> {
  private class Subscription<T>(val handler: (T) -> Unit) {
    @Volatile
    var active = true
  }

  private val subscriptions = CopyOnWriteArrayList<Subscription<T>>()

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    val subscription = Subscription(handler)
    val unsubscribe = {
      subscription.active = false
      subscriptions.remove(subscription)
    }
    subscriptions.add(subscription)
    if (!lifetime.onTerminationIfAlive { unsubscribe() }) unsubscribe()
  }

  fun fire(value: T) {
    for (subscription in subscriptions) {
      if (subscription.active) subscription.handler(value)
    }
  }
}
