// Stand-in for the platform application executor: a shared cached pool of daemon threads.
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object AppExecutorUtil {
  private val counter = AtomicInteger()

  private val appExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "ApplicationPool-" + counter.incrementAndGet()).apply { isDaemon = true }
  }

  @JvmStatic
  fun getAppExecutorService(): ExecutorService = appExecutor
}
