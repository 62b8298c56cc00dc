/*
 * Checks that the waiter returns once the monitored lifetime terminates and throws
 * TimeoutException when the lifetime is still alive at the monitor's limit. The first case uses a
 * 10 s limit and ends the lifetime after 50 ms.
 */
package com.intellij.platform.split.connection.state.timeout.monitor

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.*
import kotlin.test.*
import org.junit.jupiter.api.Timeout
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

@Timeout(10)
class LifetimeTimeoutWaiterTest {
  @Test
  fun `await returns when the lifetime ends`() = runBlocking {
    val def = LifetimeDefinition()
    val waiting = async { LifetimeTimeoutWaiter(LifetimeTimeoutMonitor(def, 10.seconds)).await() }
    delay(50)
    assertFalse(waiting.isCompleted)
    def.terminate()
    waiting.await()
  }

  @Test
  fun `await fails when the lifetime outlives the timeout`() {
    assertFailsWith<TimeoutException> {
      // Lifetime.Eternal never terminates, so only the 50 ms limit can end the wait; the exception
      // comes out through runBlocking.
      runBlocking { LifetimeTimeoutWaiter(LifetimeTimeoutMonitor(Lifetime.Eternal, 50.milliseconds)).await() }
    }
  }
}
