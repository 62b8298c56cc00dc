// Stand-in for the rd coroutine helpers: jobs bound to a lifetime, and awaiting a value of a source.
package com.jetbrains.rd.util.threading.coroutines

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ISource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

private val log: Logger = Logger.getLogger("com.jetbrains.rd.util.threading.coroutines")

private val logFailure = CoroutineExceptionHandler { _, t -> log.log(Level.SEVERE, "coroutine failed", t) }

/** Launches [action] (on [Dispatchers.Default] unless [context] names a dispatcher); it is cancelled when this lifetime ends. */
fun Lifetime.launch(
  context: CoroutineContext = EmptyCoroutineContext,
  start: CoroutineStart = CoroutineStart.DEFAULT,
  action: suspend CoroutineScope.() -> Unit,
): Job {
  val parent = Job()
  val cancel: () -> Unit = { parent.cancel() }
  if (!onTerminationIfAlive(cancel)) parent.cancel()
  val job = CoroutineScope(Dispatchers.Default + logFailure + context + parent).launch(start = start, block = action)
  job.invokeOnCompletion {
    remove(cancel)
    parent.complete()
  }
  return job
}

/** Suspends until this source delivers a value that satisfies [condition], and answers it. */
suspend fun <T> ISource<T>.nextValue(condition: (T) -> Boolean): T {
  val result = CompletableDeferred<T>()
  val adviseLifetime = LifetimeDefinition()
  try {
    advise(adviseLifetime) { value ->
      if (!result.isCompleted && condition(value) && result.complete(value)) adviseLifetime.terminate()
    }
    return result.await()
  }
  finally {
    adviseLifetime.terminate()
  }
}
