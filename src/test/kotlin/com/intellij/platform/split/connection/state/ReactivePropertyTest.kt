/*
 * Checks a connection-state property that starts at ConnectingState. advise and asFlow first give
 * the current value and then each change. Forbidden transitions throw IllegalStateException and
 * leave the value as it was. Ignored transitions neither change the value nor fire change. A
 * second set waits until the first set's subscribers have returned.
 */
package com.intellij.platform.split.connection.state

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import kotlin.concurrent.thread
import kotlin.test.*
import org.junit.jupiter.api.Timeout
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@Timeout(10)
class ReactivePropertyTest {
  /**
   * Applies each state in order starting from ConnectingState, so at(failed) is the property after
   * Connecting→Failed.
   */
  private fun at(vararg path: ConnectionState) = ReactiveProperty().apply { path.forEach { set(it) } }
  private val failed = FailedState(Exception())

  @Test
  fun `advise and asFlow see the current state then each change`() = runBlocking {
    val p = ReactiveProperty()
    val advised = mutableListOf<ConnectionState>()
    val def = LifetimeDefinition()
    p.advise(def) { advised += it }
    // produceIn turns the flow into a channel in the runBlocking scope, so the test can receive
    // values one at a time.
    val flow = p.asFlow().produceIn(this)
    assertEquals(ConnectingState, flow.receive())
    assertTrue(ReactiveProperty.isNotClosed(p) && !ReactiveProperty.isConnected(p))
    p.set(ConnectedState)
    assertEquals(ConnectedState, flow.receive())
    assertTrue(ReactiveProperty.isConnected(p))
    def.terminate()
    var ran = false
    // The block runs because the value really changes from Connected to Closed.
    p.setIfChangedAndRun(ClosedState) { ran = true }
    assertTrue(ran && !ReactiveProperty.isNotClosed(p))
    assertEquals(ClosedState, flow.receive())
    // Without this cancel the producer coroutine would keep runBlocking from returning.
    flow.cancel()
    // Closed is missing because terminating def ended the advise subscription.
    assertEquals(listOf(ConnectingState, ConnectedState), advised)
    p.reset()
    assertEquals(ConnectingState, p.value)
  }

  @Test
  fun `forbidden transitions throw and keep the state`() {
    // The forbidden steps are Failed→Connected, Closed→Failed and Connected→Connecting.
    for ((p, next) in listOf(at(failed) to ConnectedState, at(ClosedState) to failed, at(ConnectedState) to ConnectingState)) {
      val before = p.value
      assertFailsWith<IllegalStateException> { p.set(next) }
      assertEquals(before, p.value)
    }
  }

  @Test
  fun `ignored transitions change nothing and fire nothing`() {
    // The ignored steps are Failed→Closed, Failed→a new FailedState and Disposed→Closed.
    for ((p, next) in listOf(at(failed) to ClosedState, at(failed) to FailedState(Exception()), at(DisposedState) to ClosedState)) {
      val before = p.value
      var fired = 0
      p.change.advise(LifetimeDefinition()) { fired++ }
      p.set(next)
      assertEquals(before, p.value)
      assertEquals(0, fired)
    }
    // From Failed, Connected makes set throw, but setIfChanged answers false instead.
    assertFalse(at(failed).setIfChanged(ConnectedState))
  }

  @Test
  fun `a concurrent set waits for the running signal, so subscribers end on the stored state`() {
    val p = ReactiveProperty()
    val (entered, release) = CountDownLatch(1) to CountDownLatch(1)
    val seen = mutableListOf<ConnectionState>()
    p.change.advise(LifetimeDefinition()) { state ->
      if (state == ConnectedState) entered.countDown().also { release.await(5, TimeUnit.SECONDS) }
      synchronized(seen) { seen += state }
    }
    val first = thread { p.set(ConnectedState) }
    entered.await(5, TimeUnit.SECONDS)
    val second = thread { p.set(ClosedState) }
    // Gives the second set 300 ms while the first handler is still blocked; if it did not wait,
    // Closed would be recorded before Connected.
    second.join(300)
    release.countDown()
    first.join()
    second.join()
    assertEquals(listOf(ConnectedState, ClosedState), seen)
    assertEquals(ClosedState, p.value)
  }
}
