/*
 * Keeps a concurrent map from ClientId to ClientEntry and removes entries when they time out,
 * exceed a byte quota, or are released by callers. register stores an entry for as long as its
 * wire lifetime lives, and touchClient or updateLastSeen stamps the time that isExpired measures
 * against the timeout. When enabled in the constructor, two loops on Dispatchers.IO, each run by
 * runRepeatedly for the registry lifetime, call evictStaleEntries and enforceQuotaAll once per
 * interval. Removals by disconnect, release, timeout and quota go through removeEntry, which drops
 * the map slot and closes the removed connection on the EDT. Log and error texts come from
 * decodeString, which fills a cache lazily from the companion's table.
 */
package com.intellij.platform.split.connection.state.timeout.monitor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.options.values.defaults.defaultInterval
import com.intellij.platform.split.connection.options.values.defaults.defaultMaxSizeInBytes
import com.intellij.platform.split.connection.state.socket.session.ClientSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.TestOnly
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.time.toJavaDuration

/**
 * lifetime bounds the background loops and the EDT close jobs. launchOnStart starts the quota loop
 * and autoEvict starts the timeout loop. A null timeout disables expiry in isExpired, and
 * autoEvict with a null timeout throws during construction. A null interval or maxSizeInBytes
 * falls back to the shared defaults.
 */
internal class ClientEntryRegistry(
    internal val lifetime: Lifetime,
    private val launchOnStart: Boolean = true,
    private val autoEvict: Boolean = false,

    private val timeout: Duration? = null,
    private val interval: Duration? = null,
    private val maxSizeInBytes: Long? = null
) {

    /**
     * Holds at most one entry per ClientId, because register inserts with putIfAbsent. Background
     * loops, callers and wire-lifetime termination actions all mutate it concurrently.
     */
    private val entries: ConcurrentHashMap<ClientId, ClientEntry> =
        ConcurrentHashMap<ClientId, ClientEntry>()

    /**
     * Throws IllegalStateException through error when timeout is null. isExpired checks the
     * timeout field before reading this, so the loop itself never reaches the throw.
     */
    private val timeoutDuration: Duration
        get() = timeout ?: error(decodeString(-1101512280 - 5134, 1101512280 - 3386, 45841287478760L.toInt()))

    /**
     * Read each time it is used, so a null interval yields the current defaultInterval value
     * converted from a Kotlin Duration to a java.time Duration.
     */
    private val intervalDuration: Duration
        get() = interval ?: defaultInterval.value.toJavaDuration()

    /**
     * Same fallback pattern: a null maxSizeInBytes means the shared default limit is used on every
     * quota check.
     */
    private val maxSizeInBytesValue: Long
        get() = maxSizeInBytes ?: defaultMaxSizeInBytes.value

    /**
     * The order matters: the configuration is logged first, the termination log is registered, and
     * only then are the loops launched, so a loop cannot start on a registry whose timeout check
     * has not yet run.
     */
    init {
        val salt = 115874452716612L.toInt()
        LOG.debug {
            decodeString(-530047080 - -19609, 530047080 + 929, salt) + launchOnStart +
                decodeString(-530047080 - -19610, -530047080 - 2059, salt) + autoEvict +
                decodeString(-530047080 - -19611, 530047080 - 14118, salt) + timeout?.let { Formats.formatDuration(it) } +
                decodeString(-530047080 - -19612, 530047080 - 14297, salt) + interval?.let { Formats.formatDuration(it) } +
                decodeString(-530047080 - -19613, -530047080 - -17182, salt) + maxSizeInBytes
        }
        // Runs once, when the registry lifetime terminates. The loops also stop then, because
        // runRepeatedly checks lifetime.isAlive.
        lifetime.onTermination {
            LOG.info(decodeString(533585970 + 9759, -533585970 - 18259, 129097593378409L.toInt()))
        }
        if (autoEvict) {
            // fails early when no timeout is configured
            timeoutDuration
            // The timeout loop runs on the IO dispatcher and is bound to the registry lifetime. It
            // runs its first eviction pass right away and then waits intervalDuration between
            // passes.
            lifetime.launch(Dispatchers.IO) { waitForTimeout(lifetime) }
        }
        if (launchOnStart) {
            // The quota loop is independent of autoEvict, so quota enforcement can run even when
            // timeout-based eviction is off.
            lifetime.launch(Dispatchers.IO) { scheduleCleanup(lifetime) }
        }
    }

    /**
     * A snapshot of the concurrent map's size, which may already be out of date when the caller
     * reads it.
     */
    val entryCount: Int
        get() = entries.size

    /**
     * Lookup only; logs every query at info level together with the result.
     */
    fun containsClient(clientId: ClientId): Boolean {
        val salt = 68679250152977L.toInt()
        val contains = entries.containsKey(clientId)
        LOG.info(decodeString(1571922510 - (-15390).toChar().code, 1571791440 + (-5963).toChar().code, salt) + clientId.value +
            decodeString(1571922510 - (-15393).toChar().code, 1571791440 + (-3954).toChar().code, salt) + contains)
        return contains
    }

    /**
     * Throws IllegalStateException naming the client when there is no entry. disconnect and
     * isEntryStale rely on this, whereas releaseClient and touchClient use findEntry and ignore
     * unknown clients.
     */
    fun getEntry(clientId: ClientId): ClientEntry {
        val salt = 4602845522212L.toInt()
        return findEntry(clientId) ?: error(
            decodeString(1359458040 - 30108, 1359458040 - 25367, salt) + clientId.value +
                decodeString(1359458040 - 30107, 1359458040 - (-30796).toChar().code, salt)
        )
    }

    /**
     * Returns null for an unknown client and logs the entry's string form, or null, at info level.
     */
    fun findEntry(clientId: ClientId): ClientEntry? {
        val salt = 104023567111405L.toInt()
        val entry = entries[clientId]
        LOG.info(decodeString(540794820 - 6957, -540794820 - -13693, salt) + clientId.value +
            decodeString(540794820 - 6958, 540794820 - 20898, salt) + entry)
        return entry
    }

    /**
     * Walks a weakly consistent view of the map, so entries added or removed during the walk may
     * or may not be seen. Keys are unique, so the intermediate LinkedHashMap only keeps the map's
     * iteration order, and the returned list is a separate copy.
     */
    fun findEntries(filter: (ClientId, ClientEntry) -> Boolean): List<ClientEntry> {
        val map = LinkedHashMap<ClientId, ClientEntry>()
        for ((key, value) in entries) {
            if (filter(key, value)) {
                map[key] = value
            }
        }
        return ArrayList(map.values)
    }

    /**
     * Returns null in two cases, each logged separately: no entry for the client, or an entry
     * whose connection info has no session.
     */
    fun findSession(clientId: ClientId): ClientSession? {
        val salt = 2986043890126L.toInt()
        LOG.info(decodeString(-1041613290 - 13419, -1041613290 - 3809, salt) + clientId.value)
        val entry = findEntry(clientId)
        if (entry == null) {
            LOG.info(decodeString(-1041613290 - 13422, -1041613290 - 5833, salt) + clientId.value +
                decodeString(-1041613290 - 13421, -1041613290 - 6128, salt))
            return null
        }
        val session = entry.connection.info.session
        if (session == null) {
            LOG.info(decodeString(-1041613290 - 13416, -1041613290 - -15116, salt) + entry.connection.info.name)
            return null
        }
        LOG.info(decodeString(-1041613290 - 13415, 1041613290 - 16823, salt) + clientId.value)
        return session
    }

    /**
     * creator runs only when no entry is found. Its result is registered and returned, so if
     * another caller registers the same client between the lookup and register, register throws
     * instead.
     */
    fun getOrCreateEntry(clientId: ClientId, creator: () -> ClientEntry): ClientEntry {
        val existing = findEntry(clientId)
        if (existing != null) return existing
        val created = creator()
        register(clientId, created)
        return created
    }

    /**
     * A copied list, so callers can iterate it while the loops remove entries.
     */
    val allEntries: List<ClientEntry>
        get() = entries.values.toList()

    /**
     * Ties the map slot to the wire's lifetime through bracketIfAlive. The first block inserts the
     * entry, and the second removes it when that lifetime terminates. A second registration for a
     * client that is already present throws IllegalStateException naming both connection keys.
     */
    fun register(clientId: ClientId, wireEntry: ClientEntry) {
        val salt = 82006634114345L.toInt()
        val key = wireEntry.connection.info.key
        LOG.info(decodeString(1471391820 + (-11016).toChar().code, -1471391820 - 23150, salt) + key +
            decodeString(1471391820 + (-11013).toChar().code, -1471391820 - 27420, salt) + clientId.value +
            decodeString(1471391820 + (-11014).toChar().code, 1471391820 + (-27249).toChar().code, salt))

        wireEntry.connection.wire.lifetime.bracketIfAlive(
            {
                // putIfAbsent makes the check and the insert one atomic step, so two concurrent
                // registrations cannot both succeed.
                val existing = entries.putIfAbsent(clientId, wireEntry)
                if (existing != null) {
                    throw IllegalStateException(
                        decodeString(-1520412000 - 16871, -1520412000 - 11587, 30770666129536L.toInt()) + clientId.value +
                            decodeString(-1520412000 - 16870, 1520412000 + 3833, 30770666129536L.toInt()) + existing.connection.info.key +
                            decodeString(-1520412000 - 16869, -1520412000 - -1272, 30770666129536L.toInt())
                    )
                }
            },
            {
                // Runs when the wire lifetime ends. It removes by clientId and, unlike
                // removeEntry, does not close the connection info.
                entries.remove(clientId)
                LOG.info(decodeString(-834522690 - -22160, -834522690 - -(-14027).toChar().code, 130335912056886L.toInt()) + clientId.value +
                    decodeString(-834522690 - -22100, -834522690 - -(-32713).toChar().code, 130335912056886L.toInt()))
            }
        )

        // Logged after bracketIfAlive returns, whether or not the insert block ran.
        LOG.info(decodeString(1471391820 + (-11019).toChar().code, 1471391820 + 29674, salt) + key +
            decodeString(1471391820 + (-11020).toChar().code, 1471391820 + (-14866).toChar().code, salt) + clientId.value +
            decodeString(1471391820 + (-11017).toChar().code, 1471391820 + (-30972).toChar().code, salt))
    }

    /**
     * Unknown ids make getEntry throw before anything is removed.
     */
    fun disconnect(id: ClientId) {
        val salt = 109684362016726L.toInt()
        LOG.info(decodeString(512745840 + (-14771).toChar().code, -512745840 + -(-4551).toChar().code, salt) + id.value)
        removeEntry(getEntry(id))
    }

    /**
     * Removes the slot by the connection's own clientId and closes only what was actually removed.
     * If the slot was already empty, removed is null and nothing is closed, so repeated removals
     * do not close the connection twice.
     */
    private fun removeEntry(entry: ClientEntry) {
        val salt = 42421133411893L.toInt()
        val connection = entry.connection
        val removed = entries.remove(connection.info.clientId)
        val key = connection.info.key
        LOG.info(decodeString(258601110 - (-26059).toChar().code, 258601110 - (-18071).toChar().code, salt) + key +
            decodeString(258601110 - (-26058).toChar().code, -258601110 - -(-10604).toChar().code, salt) + entry.connection.info.clientId.value)
        // Closes on the EDT with ModalityState.any(), so the close is not held back while a modal
        // dialog is showing. The job is launched on the registry lifetime, not on the wire
        // lifetime.
        lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) { removed?.connection?.info?.close() }
    }

    /**
     * Tolerant counterpart of disconnect: an unknown client is logged and ignored instead of
     * throwing.
     */
    fun releaseClient(clientId: ClientId) {
        val salt = 127810949431646L.toInt()
        LOG.info(decodeString(-1312666050 - -17099, -1312666050 - -17267, salt) + clientId.value)
        val wireEntry = findEntry(clientId)
        LOG.info(decodeString(-1312666050 - -17128, -1312666050 - -(-27299).toChar().code, salt) + clientId.value +
            decodeString(-1312666050 - -17104, 1312666050 - 28677, salt) + (wireEntry != null))
        if (wireEntry != null) {
            removeEntry(wireEntry)
        }
    }

    /**
     * Refreshes the last-seen time for a known client, and logs and ignores an unknown one.
     */
    fun touchClient(id: ClientId) {
        val salt = 42596414824024L.toInt()
        LOG.info(decodeString(1070841900 - 29219, -1070841900 - -19303, salt) + id.value +
            decodeString(1070841900 - 29218, 1070841900 - (-32399).toChar().code, salt))
        val entry = findEntry(id)
        if (entry == null) {
            LOG.info(decodeString(1070841900 - 29196, 1070841900 - (-31857).toChar().code, salt) + id.value +
                decodeString(1070841900 - 29217, -1070841900 - -(-30910).toChar().code, salt))
            return
        }
        updateLastSeen(entry)
    }

    /**
     * Stamps wall-clock milliseconds. A non-null lastSeenAt is what makes an entry eligible for
     * both timeout expiry and quota checks. The formatted time in the system zone is used only for
     * the log.
     */
    fun updateLastSeen(wireEntry: ClientEntry) {
        val salt = 53928580738642L.toInt()
        val now = System.currentTimeMillis()
        val key = wireEntry.connection.info.key
        val time = formatter.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(now))
        LOG.info(decodeString(-971359770 - -1065, -971359770 - 12757, salt) + key +
            decodeString(-971359770 - -1062, 971359770 + 6339, salt) + time +
            decodeString(-971359770 - -1063, 971359770 - 15591, salt) + now)
        wireEntry.lastSeenAt = now
    }

    /**
     * Delegates the decision to isExpired and removes the entry only when that returns true.
     * Otherwise it only logs at debug level.
     */
    private fun evictIfStale(wireEntry: ClientEntry) {
        val salt = 89461372461085L.toInt()
        val key = wireEntry.connection.info.key
        LOG.debug {
            decodeString(-1498654380 - -5873, 1498654380 + 15202, salt) + key +
                decodeString(-1498654380 - -5872, -1498654380 - 5919, salt)
        }
        if (isExpired(wireEntry)) {
            LOG.info(decodeString(-1498654380 - -5875, 1498654380 + 7350, salt) + key +
                decodeString(-1498654380 - -5893, 1498654380 + 8389, salt) + Formats.formatDuration(timeoutDuration) +
                decodeString(-1498654380 - -5892, 1498654380 + 21176, salt))
            removeEntry(wireEntry)
        }
        else {
            LOG.debug {
                decodeString(-1498654380 - -5875, 1498654380 + 7350, salt) + key +
                    decodeString(-1498654380 - -5874, 1498654380 + 1889, salt)
            }
        }
    }

    /**
     * Skips entries whose lastSeenAt is null, meaning never seen or cleared by clearWire. An entry
     * is evicted only when its size is strictly above the limit: with a 104857600 limit, a size of
     * 104857600 stays and 104857601 is removed.
     */
    private fun enforceQuota(wireEntry: ClientEntry) {
        val salt = 122243420653L.toInt()
        val key = wireEntry.connection.info.key
        LOG.debug {
            decodeString(-1984399800 - -(-13457).toChar().code, 1984399800 - (-26842).toChar().code, salt) + key +
                decodeString(-1984399800 - -(-13469).toChar().code, -1984399800 - -(-3249).toChar().code, salt)
        }
        if (wireEntry.lastSeenAt == null) {
            LOG.debug {
                decodeString(-1984399800 - -(-13457).toChar().code, 1984399800 - (-26842).toChar().code, salt) + key +
                    decodeString(-1984399800 - -(-13470).toChar().code, 1984399800 - (-28019).toChar().code, salt)
            }
            return
        }
        val size = wireEntry.connection.info.sizeInBytes
        if (size <= maxSizeInBytesValue) {
            LOG.debug {
                decodeString(-1984399800 - -(-13457).toChar().code, 1984399800 - (-26842).toChar().code, salt) + key +
                    decodeString(-1984399800 - -(-13467).toChar().code, 1984399800 - (-28047).toChar().code, salt) + formatBytes(size) +
                    decodeString(-1984399800 - -(-13468).toChar().code, -1984399800 - -(-3775).toChar().code, salt) + formatBytes(maxSizeInBytesValue)
            }
            return
        }
        LOG.info(decodeString(-1984399800 - -(-13457).toChar().code, 1984399800 - (-26842).toChar().code, salt) + key +
            decodeString(-1984399800 - -(-13465).toChar().code, -1984399800 - -(-27759).toChar().code, salt) + formatBytes(size) +
            decodeString(-1984399800 - -(-13466).toChar().code, -1984268730 + -(-1976).toChar().code, salt) + formatBytes(maxSizeInBytesValue))
        removeEntry(wireEntry)
    }

    /**
     * Integer division truncates, so 1572864 bytes gives 1 and 1048575 bytes gives 0.
     */
    private fun toMegabytes(bytes: Long): Long {
        return bytes / 1024 / 1024
    }

    /**
     * Joins the exact byte count and the truncated megabyte count with fixed text pieces, for log
     * messages only.
     */
    private fun formatBytes(bytesSize: Long): String {
        val salt = 44687093972747L.toInt()
        val megabytes = toMegabytes(bytesSize)
        return bytesSize.toString() + decodeString(2040759900 - 5927, 2040759900 - (-31471).toChar().code, salt) + megabytes +
            decodeString(2040759900 - 5928, 2040759900 - 21668, salt)
    }

    /**
     * Iterates the live values view. ConcurrentHashMap allows removeEntry to delete during the
     * walk without a ConcurrentModificationException.
     */
    fun evictStaleEntries() {
        val salt = 70611355230390L.toInt()
        LOG.debug { decodeString(-2092925760 - -(-19398).toChar().code, -2092925760 - -(-2068).toChar().code, salt) + entries.size }
        for (entry in entries.values) {
            evictIfStale(entry)
        }
    }

    /**
     * Same live-view iteration as evictStaleEntries, here applying the size limit to each entry.
     */
    private fun enforceQuotaAll() {
        val salt = 132597487095625L.toInt()
        LOG.debug { decodeString(1038205470 + 23785, -1038205470 - 28038, salt) + entries.size }
        for (entry in entries.values) {
            enforceQuota(entry)
        }
    }

    /**
     * Unknown ids are ignored. A known entry keeps its map slot and has only its last-seen time
     * cleared.
     */
    fun detachEntry(id: ClientId) {
        val entry = findEntry(id) ?: return
        clearWire(entry)
    }

    /**
     * Setting lastSeenAt to null makes isExpired return false and enforceQuota skip the entry. The
     * entry then stays until it is removed explicitly or its wire lifetime ends.
     */
    fun clearWire(wireEntry: ClientEntry) {
        val salt = 131737783927145L.toInt()
        LOG.info(decodeString(1747949520 - 18077, -1747949520 - -31206, salt) + wireEntry.connection.info.key +
            decodeString(1747949520 - 18090, 1747949520 - 24123, salt))
        wireEntry.lastSeenAt = null
    }

    /**
     * Throws for unknown clients, because it goes through getEntry.
     */
    @TestOnly
    fun isClientStale(clientId: ClientId): Boolean {
        return isEntryStale(clientId)
    }

    private fun isEntryStale(id: ClientId): Boolean {
        return isExpired(getEntry(id))
    }

    /**
     * Returns false when no timeout is configured, when lastSeenAt is null, or while now is before
     * lastSeenAt plus timeout. For example, lastSeenAt 1000000 with a 30 s timeout gives a
     * deadline of 1030000: at now 1029500 it is not expired and logs 0 seconds and 0 minutes left,
     * and at 1030000 it is expired.
     */
    private fun isExpired(wireEntry: ClientEntry): Boolean {
        val salt = 100476741290247L.toInt()
        val key = wireEntry.connection.info.key
        LOG.debug {
            decodeString(-276426630 - -(-14109).toChar().code, 276426630 - (-31474).toChar().code, salt) + key +
                decodeString(-276426630 - -(-14123).toChar().code, 276426630 - (-18211).toChar().code, salt)
        }
        // Checks the nullable field, not timeoutDuration, so a registry without a timeout never
        // throws here.
        if (timeout == null) {
            LOG.debug {
                decodeString(-276426630 - -(-14109).toChar().code, 276426630 - (-31474).toChar().code, salt) + key +
                    decodeString(-276426630 - -(-14124).toChar().code, -276426630 - -(-32028).toChar().code, salt)
            }
            return false
        }
        val lastSeenAt = wireEntry.lastSeenAt
        if (lastSeenAt == null) {
            LOG.info(decodeString(-276426630 - -(-14109).toChar().code, 276426630 - (-31474).toChar().code, salt) + key +
                decodeString(-276426630 - -(-14125).toChar().code, 276426630 - 31240, salt))
            return false
        }
        val deadline = lastSeenAt + timeoutDuration.toMillis()
        val now = System.currentTimeMillis()
        if (now < deadline) {
            // Both values truncate: 125999 ms left logs 125 seconds and 2 minutes.
            val secondsLeft = (deadline - now) / 1000
            val minutesLeft = secondsLeft / 60
            LOG.debug {
                decodeString(-276426630 - -(-14109).toChar().code, 276426630 - (-31474).toChar().code, salt) + key +
                    decodeString(-276426630 - -(-14126).toChar().code, 276426630 - (-28467).toChar().code, salt) + secondsLeft +
                    decodeString(-276426630 - -(-14151).toChar().code, -276426630 - -31475, salt) + minutesLeft +
                    decodeString(-276426630 - -(-14152).toChar().code, -276426630 - -30810, salt)
            }
            return false
        }
        LOG.info(decodeString(-276426630 - -(-14109).toChar().code, 276426630 - (-31474).toChar().code, salt) + key +
            decodeString(-276426630 - -(-14153).toChar().code, 276426630 - (-6674).toChar().code, salt) + wireEntry)
        return true
    }

    /**
     * The default delay is evaluated at call time from intervalDuration.
     */
    private suspend fun waitForTimeout(lifetime: Lifetime, delay: Duration = intervalDuration) {
        runRepeatedly(lifetime, delay, decodeString(1187756340 + 95, -1187756340 - 11368, 44988594678180L.toInt())) {
            evictStaleEntries()
        }
    }

    /**
     * Internal, so it can also be started outside init with a chosen lifetime and delay. It runs
     * the quota pass at each interval until that lifetime ends.
     */
    internal suspend fun scheduleCleanup(lifetime: Lifetime, delay: Duration = intervalDuration) {
        runRepeatedly(
            lifetime, delay,
            decodeString(821415690 + (-2603).toChar().code, -821415690 + -(-2107).toChar().code, 88046008079599L.toInt())
        ) {
            enforceQuotaAll()
        }
    }

    /**
     * Runs action first and then waits delay, so the period is the action time plus delay. The
     * loop condition is checked before each pass. CancellationException is rethrown to end the
     * loop, and any other throwable is logged with LOG.error so that later passes still run.
     */
    private suspend fun runRepeatedly(lifetime: Lifetime, delay: Duration, moniker: String, action: () -> Unit) {
        val salt = 123404119528174L.toInt()
        LOG.info(decodeString(-1119206730 - -16425, -1119206730 - -23409, salt) + moniker +
            decodeString(-1119206730 - -16422, 1119206730 - 28844, salt) + delay)

        while (lifetime.isAlive && coroutineContext.isActive) {
            try {
                action()
            }
            catch (e: CancellationException) {
                // kotlinx.coroutines uses java.util.concurrent.CancellationException for
                // cancellation, so catching this type keeps coroutine cancellation working.
                throw e
            }
            catch (e: Throwable) {
                LOG.error(decodeString(-1119206730 - -16423, 1119206730 - (-23449).toChar().code, salt) + moniker +
                    decodeString(-1119206730 - -16412, -1119206730 - -32758, salt) + e.message, e)
            }

            // A cancellable suspension; cancellation during the wait throws outside the try and
            // ends the loop.
            kotlinx.coroutines.time.delay(delay)
        }
    }

    companion object {
        private val LOG = Logger.getInstance(ClientEntryRegistry::class.java)
        /**
         * Indexed by the slot that decodeString computes; entries without text hold null.
         */
        private val encodedStrings: Array<String?>
        /**
         * A cache that runs parallel to encodedStrings, filled the first time each slot is
         * decoded.
         */
        private val decodedStrings: Array<String?>

        /**
         * Reads data as length-prefixed segments in two passes that use different initial lengths
         * and masks. Each segment is unmasked into the next free slot of an 82-element array.
         */
        init {
            val strings = arrayOfNulls<String>(82)
            var count = 0
            var data = ""
            var segmentLength = 8
            var offset = -1
            var mask = 104
            var lastBlock = false
            // each segment is prefixed by its length; two blocks with different masks
            while (true) {
                if (data.isEmpty()) break
                // offset starts at -1, so this step lands on index 0 at the start and later skips
                // the length character read after the previous segment.
                offset++
                strings[count++] = unmask(data.substring(offset, offset + segmentLength), mask)
                offset += segmentLength
                if (offset < data.length) {
                    // The character right after a segment holds the next segment's length.
                    segmentLength = data[offset].code
                    continue
                }
                // Stops after the second pass. Otherwise it switches to the second block's data,
                // initial length and mask.
                if (lastBlock) break
                data = ""
                segmentLength = 26
                offset = -1
                mask = 14
                lastBlock = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(82)
        }

        /**
         * Must stay below the init block, because companion initializers run in textual order and
         * decodeString reads encodedStrings, which is only assigned in init.
         */
        private val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern(
            decodeString(-1238087220 + -(-15364).toChar().code, -1238087220 - 27576, 121385603847669L.toInt())
        )

        /**
         * XORs each character with mask combined with a key that repeats every 7 positions, then
         * interns the result.
         */
        private fun unmask(segment: String, mask: Int): String {
            val chars = segment.toCharArray()
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (mask xor segmentKey(i % 7))).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Gives the per-position key for unmask: positions 0 to 5 each have their own value, and
         * position 6 falls to the else branch.
         */
        private fun segmentKey(position: Int): Int = when (position) {
            0 -> 97
            1 -> 98
            2 -> 24
            3 -> 97
            4 -> 64
            5 -> 98
            else -> 37
        }

        /**
         * A fixed byte lookup for values 0 to 254, with every other value falling to the else
         * branch. decodeString looks up only the low byte of an encoded string's first character.
         */
        private fun substitution(value: Int): Int = when (value) {
            0 -> 44; 1 -> 193; 2 -> 15; 3 -> 135; 4 -> 205; 5 -> 8; 6 -> 38; 7 -> 228
            8 -> 176; 9 -> 30; 10 -> 55; 11 -> 196; 12 -> 52; 13 -> 103; 14 -> 84; 15 -> 179
            16 -> 141; 17 -> 82; 18 -> 129; 19 -> 101; 20 -> 142; 21 -> 150; 22 -> 21; 23 -> 239
            24 -> 99; 25 -> 159; 26 -> 2; 27 -> 78; 28 -> 209; 29 -> 88; 30 -> 26; 31 -> 54
            32 -> 175; 33 -> 46; 34 -> 62; 35 -> 162; 36 -> 229; 37 -> 234; 38 -> 109; 39 -> 10
            40 -> 64; 41 -> 108; 42 -> 7; 43 -> 145; 44 -> 130; 45 -> 17; 46 -> 34; 47 -> 203
            48 -> 11; 49 -> 90; 50 -> 94; 51 -> 104; 52 -> 33; 53 -> 37; 54 -> 53; 55 -> 112
            56 -> 35; 57 -> 6; 58 -> 124; 59 -> 56; 60 -> 201; 61 -> 230; 62 -> 50; 63 -> 220
            64 -> 237; 65 -> 244; 66 -> 214; 67 -> 223; 68 -> 204; 69 -> 254; 70 -> 253; 71 -> 153
            72 -> 218; 73 -> 238; 74 -> 187; 75 -> 138; 76 -> 20; 77 -> 45; 78 -> 174; 79 -> 173
            80 -> 185; 81 -> 59; 82 -> 131; 83 -> 22; 84 -> 194; 85 -> 169; 86 -> 177; 87 -> 215
            88 -> 251; 89 -> 57; 90 -> 252; 91 -> 163; 92 -> 61; 93 -> 155; 94 -> 85; 95 -> 195
            96 -> 43; 97 -> 49; 98 -> 181; 99 -> 255; 100 -> 117; 101 -> 39; 102 -> 140; 103 -> 216
            104 -> 149; 105 -> 68; 106 -> 226; 107 -> 206; 108 -> 4; 109 -> 235; 110 -> 95; 111 -> 133
            112 -> 93; 113 -> 212; 114 -> 161; 115 -> 80; 116 -> 236; 117 -> 115; 118 -> 200; 119 -> 132
            120 -> 186; 121 -> 247; 122 -> 71; 123 -> 89; 124 -> 16; 125 -> 14; 126 -> 213; 127 -> 197
            128 -> 1; 129 -> 121; 130 -> 24; 131 -> 86; 132 -> 66; 133 -> 156; 134 -> 180; 135 -> 3
            136 -> 171; 137 -> 65; 138 -> 164; 139 -> 92; 140 -> 167; 141 -> 219; 142 -> 107; 143 -> 67
            144 -> 126; 145 -> 168; 146 -> 165; 147 -> 13; 148 -> 184; 149 -> 210; 150 -> 148; 151 -> 191
            152 -> 5; 153 -> 69; 154 -> 128; 155 -> 83; 156 -> 118; 157 -> 63; 158 -> 137; 159 -> 217
            160 -> 114; 161 -> 208; 162 -> 146; 163 -> 48; 164 -> 202; 165 -> 23; 166 -> 32; 167 -> 134
            168 -> 192; 169 -> 182; 170 -> 40; 171 -> 97; 172 -> 96; 173 -> 172; 174 -> 72; 175 -> 119
            176 -> 79; 177 -> 154; 178 -> 116; 179 -> 123; 180 -> 240; 181 -> 28; 182 -> 227; 183 -> 246
            184 -> 170; 185 -> 75; 186 -> 74; 187 -> 178; 188 -> 102; 189 -> 144; 190 -> 25; 191 -> 248
            192 -> 91; 193 -> 243; 194 -> 110; 195 -> 106; 196 -> 18; 197 -> 120; 198 -> 27; 199 -> 143
            200 -> 19; 201 -> 198; 202 -> 231; 203 -> 113; 204 -> 87; 205 -> 127; 206 -> 42; 207 -> 249
            208 -> 241; 209 -> 232; 210 -> 41; 211 -> 76; 212 -> 0; 213 -> 105; 214 -> 9; 215 -> 207
            216 -> 98; 217 -> 100; 218 -> 245; 219 -> 122; 220 -> 151; 221 -> 125; 222 -> 139; 223 -> 152
            224 -> 31; 225 -> 157; 226 -> 190; 227 -> 136; 228 -> 188; 229 -> 36; 230 -> 160; 231 -> 81
            232 -> 111; 233 -> 77; 234 -> 183; 235 -> 47; 236 -> 158; 237 -> 12; 238 -> 250; 239 -> 189
            240 -> 166; 241 -> 70; 242 -> 211; 243 -> 222; 244 -> 60; 245 -> 224; 246 -> 147; 247 -> 58
            248 -> 51; 249 -> 242; 250 -> 73; 251 -> 199; 252 -> 233; 253 -> 221; 254 -> 29
            else -> 225
        }

        /**
         * Computes a slot from slotSeed, salt and a constant, returns the cached text for that
         * slot if present, and otherwise decodes the encoded text with two rolling 8-bit keys
         * derived from keySeed and salt.
         */
        private fun decodeString(slotSeed: Int, keySeed: Int, salt: Int): String {
            // Masked to 16 bits, so the slot can exceed the array size; getOrNull turns such slots
            // into the empty result instead of an exception.
            val slot = (slotSeed xor salt xor 0xffffd074.toInt()) and 0xffff
            if (encodedStrings.getOrNull(slot).isNullOrEmpty()) return ""
            decodedStrings[slot]?.let { return it }
            val chars = encodedStrings[slot]!!.toCharArray()
            val shift = substitution(chars[0].code and 0xff)
            val mixed = keySeed xor salt
            // Subtracting shift can go negative, and adding 256 wraps the result back into 0..255:
            // a low byte of 10 with a shift of 30 gives -20, which becomes 236.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd-position key comes from the second byte of the mixed value and wraps the
            // same way.
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // The key is rotated right by 3 within 8 bits and then mixed with the decoded
                    // character: a key of 0x10 becomes 0x02 before the XOR.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                }
                else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            // Caches the interned result so each slot is decoded once. Concurrent first calls may
            // both decode it, but both store equal strings.
            decodedStrings[slot] = decoded
            return decoded
        }
    }
}
