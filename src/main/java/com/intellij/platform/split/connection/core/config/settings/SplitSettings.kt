package com.intellij.platform.split.connection.core.config.settings

import java.util.function.Supplier
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** Timeouts of the connection layer; the holders are shared, so a caller can change them. */
object SplitSettings {
  /**
   * Defaults: 30 s per connect, 10 s per attempt, and 3 s of termination wait.
   */
  private val settings = TimeoutSettings(30.seconds)
  private val attemptSettings = TimeoutSettings(10.seconds)
  /**
   * The supplier below reads this holder on every call, so a changed timeout applies to later
   * terminations.
   */
  private val termination = TimeoutSettings(3.seconds)

  /** How long a whole connect may take. */
  fun getSettings(): TimeoutSettings = settings

  /** How long one transport attempt may wait for its handshake response. */
  fun getAttemptSettings(): TimeoutSettings = attemptSettings

  /** How long a terminating lifetime waits for its soft-cancelled work. */
  fun terminationTimeout(): Supplier<Duration> = Supplier { termination.timeout }
}

class TimeoutSettings(var timeout: Duration)
