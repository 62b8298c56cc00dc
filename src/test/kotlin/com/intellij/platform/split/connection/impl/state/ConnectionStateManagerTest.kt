/*
 * Tests ConnectionStateManager's transition rules through a subclass that records each handled
 * state. Uncaught failures are collected through the scope's exception handler. The unconfined
 * dispatcher runs work in the caller's thread until its first suspension, so results can be
 * checked right after manager() returns. Every scope is cancelled after each test.
 */
package com.intellij.platform.split.connection.impl.state

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.*
import kotlinx.coroutines.*
import kotlin.test.*

class ConnectionStateManagerTest {
  private val handled = mutableListOf<ConnectionStateKind>()
  private val failures = mutableListOf<Throwable>()
  private val scopes = mutableListOf<CoroutineScope>()

  private fun manager(vararg published: ConnectionStateKind) = object : ConnectionStateManager(
    CoroutineScope(Dispatchers.Unconfined + Job() + CoroutineExceptionHandler { _, t -> failures += t }).also { scopes += it }
  ) {
    override val tag = "test"
    override suspend fun terminate(exitCode: Int, message: String?) {}
    override suspend fun handleState(state: ConnectionStateKind) { handled += state }
  }.also { m -> runBlocking { published.forEach { m.publishState(it) } } }

  @AfterTest
  fun cancel() = scopes.forEach { it.cancel() }

  @Test
  fun `valid transitions reach states and handleState in order`() = runBlocking {
    val m = manager(Connecting, Connected, Connected, Faulted)
    // The starting NotConnected is handled first, and the repeated Connected is handled only once.
    assertEquals(listOf(NotConnected, Connecting, Connected, Faulted), handled)
    assertEquals(Faulted, m.getCurrentState())
    assertEquals(emptyList(), failures)
  }

  @Test
  fun `an invalid transition from the table is logged and accepted`() = runBlocking {
    // A single Connected published straight from the start is still accepted, without any failure.
    assertEquals(Connected, manager(Connected).getCurrentState())
    assertEquals(emptyList(), failures)
  }

  @Test
  fun `NotConnected after the start and anything after Terminated fail`() {
    manager(Connecting, Terminated, Connecting)
    // Terminated is handled, but the Connecting published after it is not.
    assertEquals(listOf(NotConnected, Connecting, Terminated), handled)
    manager(Connecting, NotConnected)
    // There are two failures: one for the Connecting after Terminated, and one for the return to
    // NotConnected.
    assertEquals(2, failures.count { it is IllegalStateException })
  }
}
