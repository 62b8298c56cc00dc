// Stand-in for the platform UI-thread dispatcher: one daemon thread that runs what is launched on it.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext

/**
 * Runs on a separate daemon thread here, unlike the platform, whose EDT dispatcher runs on the
 * Swing event dispatch thread.
 */
private val edt: CoroutineContext = Executors.newSingleThreadExecutor { runnable ->
  Thread(runnable, "EDT").apply { isDaemon = true }
}.asCoroutineDispatcher()

val Dispatchers.EDT: CoroutineContext
  get() = edt
