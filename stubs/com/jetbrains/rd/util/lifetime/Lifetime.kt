// Stand-in for the rd lifetime API: a scope that runs its termination actions (last added first) when it ends.
package com.jetbrains.rd.util.lifetime

import java.util.logging.Level
import java.util.logging.Logger

open class Lifetime internal constructor(private val eternal: Boolean) {
  private val lock = Any()

  /** Pending termination actions; null once terminated. */
  private var actions: ArrayList<() -> Unit>? = ArrayList()

  internal val alive: Boolean
    get() = synchronized(lock) { actions != null }

  /** Adds [action] when alive; answers false (without running it) when already terminated. */
  internal fun add(action: () -> Unit): Boolean {
    if (eternal) return true
    synchronized(lock) {
      val list = actions ?: return false
      list.add(action)
      return true
    }
  }

  internal fun remove(action: () -> Unit) {
    synchronized(lock) { actions?.removeIf { it === action } }
  }

  /** Runs [action] when this lifetime ends, or right away when it has already ended. */
  fun onTermination(action: () -> Unit) {
    if (!add(action)) action()
  }

  /** Runs [action] when this lifetime ends; does nothing when it has already ended. */
  fun onTerminationIfAlive(action: () -> Unit): Boolean = add(action)

  /** Runs [opening] and registers [terminationAction] only when alive; answers null otherwise. */
  fun <T> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
    synchronized(lock) {
      if (!eternal && actions == null) return null
      val result = opening()
      add(terminationAction)
      return result
    }
  }

  /** A lifetime that ends when this one ends, or earlier through its own [LifetimeDefinition.terminate]. */
  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    val terminateNested: () -> Unit = { nested.terminate() }
    if (add(terminateNested)) {
      if (!eternal) nested.add { remove(terminateNested) }
    }
    else {
      nested.terminate()
    }
    return nested
  }

  protected fun terminateNow(): Boolean {
    if (eternal) return false
    val toRun = synchronized(lock) {
      val list = actions ?: return false
      actions = null
      list
    }
    for (action in toRun.asReversed()) {
      try {
        action()
      }
      catch (t: Throwable) {
        log.log(Level.SEVERE, "termination action failed", t)
      }
    }
    return true
  }

  companion object {
    private val log: Logger = Logger.getLogger(Lifetime::class.java.name)

    /** Never ends. */
    val Eternal: Lifetime = Lifetime(eternal = true)
  }
}

class LifetimeDefinition : Lifetime(eternal = false) {
  /** Ends this lifetime and its nested ones; answers false when it had already ended. */
  fun terminate(supportsTerminationUnderExecuting: Boolean = false): Boolean = terminateNow()
}

val Lifetime.isAlive: Boolean
  get() = alive

val Lifetime.isNotAlive: Boolean
  get() = !alive
