// Stand-in for the rd soft-cancelling launch: on lifetime end, asks the job to stop, waits for it, then cancels it.
package com.jetbrains.rd.platform.codeWithMe.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration

private val log: Logger = Logger.getLogger("com.jetbrains.rd.platform.codeWithMe.util")

/**
 * Launches [block] unless this lifetime has ended. When the lifetime ends, [onSoftCancel] (given no error) asks the
 * block to finish by itself; the termination waits up to [timeout] for it, then cancels it if it still runs.
 */
fun Lifetime.launchAndJoinOnTerminationWithSoftCancellation(
  name: String,
  timeout: Duration,
  onSoftCancel: (Throwable?) -> Unit,
  context: CoroutineContext,
  block: suspend CoroutineScope.() -> Unit,
): Job {
  val handler = CoroutineExceptionHandler { _, t -> log.log(Level.SEVERE, name, t) }
  val job = CoroutineScope(context + CoroutineName(name) + handler).launch(start = CoroutineStart.LAZY, block = block)
  val done = CountDownLatch(1)
  val stop: () -> Unit = {
    if (job.isActive) {
      try {
        onSoftCancel(null)
      }
      catch (t: Throwable) {
        log.log(Level.WARNING, name, t)
      }
      try {
        done.await(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
      }
      catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
      }
      job.cancel(CancellationException("$name: not finished within $timeout"))
    }
  }
  job.invokeOnCompletion {
    done.countDown()
    remove(stop)
  }
  if (onTerminationIfAlive(stop)) job.start() else job.cancel()
  return job
}
