/*
 * Checks a registry of client entries keyed by ClientId: registration, duplicate rejection,
 * session lookup, touch, release, eviction of stale entries, the size quota, and the periodic
 * cleanup loop. Every entry's connection is built on the test lifetime, which is terminated after
 * each test. closed() checks whether the registry has ended an entry's wire lifetime. Most tests
 * pass launchOnStart = false and call eviction themselves. The quota test leaves the default and
 * relies on the loop running every 20 ms.
 */
package com.intellij.platform.split.connection.state.timeout.monitor

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.state.socket.session.ClientSession
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.test.*

class ClientEntryRegistryTest {
  private val lifetime = LifetimeDefinition()

  @AfterTest
  fun end() {
    lifetime.terminate()
  }

  // The same string serves as the ClientId and as both other string arguments of the connection.
  private fun entry(id: String, session: ClientSession? = null) =
    ClientEntry(ClientConnection(ClientId(id), id, id, session, lifetime))

  private fun ClientEntryRegistry.add(vararg entries: ClientEntry) =
    entries.forEach { register(it.connection.info.clientId, it) }

  // Checks up to 100 times, 50 ms apart, so it gives up after about 5 s.
  private fun closed(entry: ClientEntry): Boolean {
    repeat(100) {
      if (!entry.connection.wire.lifetime.isAlive) return true
      Thread.sleep(50)
    }
    return false
  }

  @Test
  fun `a client stays registered while its wire lives and is closed when released`() {
    val registry = ClientEntryRegistry(lifetime, launchOnStart = false)
    val session = ClientSession()
    val (a, b) = entry("a", session) to entry("b")
    registry.add(a, b)
    // A second entry under an existing id throws.
    assertFailsWith<IllegalStateException> { registry.add(entry("a")) }
    assertSame(session, registry.findSession(ClientId("a")))
    registry.touchClient(ClientId("a"))
    assertNotNull(a.lastSeenAt)
    registry.releaseClient(ClientId("a"))
    assertFalse(registry.containsClient(ClientId("a")))
    assertTrue(closed(a))
    // Ending b's wire removes b by the time terminate returns, so the count is 0 without waiting.
    b.connection.wire.lifetime.terminate()
    assertEquals(0, registry.entryCount)
  }

  @Test
  fun `eviction removes a stale entry and keeps a fresh one`() {
    val registry = ClientEntryRegistry(lifetime, launchOnStart = false, timeout = Duration.ofMinutes(1))
    val (stale, fresh) = entry("stale") to entry("fresh")
    registry.add(stale, fresh)
    // 120 000 ms is two minutes, twice the one-minute timeout; fresh is then touched to the
    // present.
    stale.lastSeenAt = System.currentTimeMillis() - 120_000
    registry.touchClient(ClientId("fresh"))
    registry.evictStaleEntries()
    assertEquals(listOf(fresh), registry.allEntries)
    assertTrue(closed(stale))
  }

  @Test
  fun `the cleanup loop removes a connection holding more than the quota`() {
    val (big, small) = entry("big") to entry("small")
    // Both get the same lastSeenAt, so only their sizes tell them apart.
    for (e in listOf(big, small)) e.lastSeenAt = 0
    big.connection.info.sizeInBytes = 1001
    small.connection.info.sizeInBytes = 1000
    // With a quota of 1000, the 1001-byte entry is removed and the 1000-byte one is kept, so only
    // a size above the quota is removed.
    val registry = ClientEntryRegistry(lifetime, interval = Duration.ofMillis(20), maxSizeInBytes = 1000)
    registry.add(big, small)
    assertTrue(closed(big))
    assertEquals(listOf(small), registry.allEntries)
  }

  @Test
  fun `a periodic action that fails every time still waits its delay between runs`() = runBlocking(Dispatchers.Default) {
    val registry = ClientEntryRegistry(lifetime, launchOnStart = false)
    val runs = AtomicInteger()
    // Throws from inside each FINE log call, so every run that logs at FINE fails, and each run is
    // counted.
    val failing = object : Handler() {
      override fun publish(record: LogRecord) {
        if (record.level == Level.FINE) throw IllegalStateException("run ${runs.incrementAndGet()}")
      }
      override fun flush() {}
      override fun close() {}
    }
    val log = Logger.getLogger(ClientEntryRegistry::class.java.name).apply {
      // FINE lets the records reach the handler, and useParentHandlers = false keeps them away
      // from other handlers; the finally block restores both settings.
      level = Level.FINE
      useParentHandlers = false
      addHandler(failing)
    }
    try {
      // withTimeoutOrNull cancels the loop after 500 ms and answers null instead of throwing.
      withTimeoutOrNull(500) { registry.scheduleCleanup(lifetime, Duration.ofMillis(100)) }
    }
    finally {
      log.removeHandler(failing)
      log.level = null
      log.useParentHandlers = true
    }
    // With a 100 ms delay, about five runs fit in 500 ms; a loop that retried without waiting
    // would go far past 10.
    assertTrue(runs.get() in 1..10, "${runs.get()} runs")
  }
}
