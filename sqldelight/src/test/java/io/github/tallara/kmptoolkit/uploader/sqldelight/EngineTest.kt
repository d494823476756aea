/*
 * Drives createUploaderEngine over an in-memory SQLDelight store with a manual clock, so retry and
 * lease times are exact numbers. Most tests call drain for one deterministic pass. Tests that call
 * start let the engine run by itself on Dispatchers.Default and wait with awaitDrained.
 * TestHandler stores payloads reversed, so stored payloads read backwards. tearDown closes every
 * engine made, then the scope, then the storage.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight

import io.github.tallara.kmptoolkit.uploader.AttemptResult
import io.github.tallara.kmptoolkit.uploader.ConflictPolicy
import io.github.tallara.kmptoolkit.uploader.SettleResult
import io.github.tallara.kmptoolkit.uploader.UploaderEngine
import io.github.tallara.kmptoolkit.uploader.UploaderEngineRegistry
import io.github.tallara.kmptoolkit.uploader.UploaderItemState
import io.github.tallara.kmptoolkit.uploader.createUploaderEngine
import io.github.tallara.kmptoolkit.uploader.spi.ConstraintProvider
import java.io.IOException
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineTest {
    private val storage = inMemoryStorage()
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * The manual clock in epoch millis; tests advance it to make backed-off or leased items due.
     */
    private var now = 1_000L
    private val engines = mutableListOf<UploaderEngine>()

    /**
     * systemClock switches to wall time for started engines that wait on their own timers, where a
     * frozen now would never reach the next run time.
     */
    private fun engine(handler: TestHandler, vararg providers: ConstraintProvider, systemClock: Boolean = false) =
        createUploaderEngine(
            store = storage.store,
            handlers = listOf(handler),
            scope = scope,
            constraintProviders = providers.toList(),
            transactionRunner = storage.transactionRunner,
            clock = { if (systemClock) System.currentTimeMillis() else now },
        ).also { engines += it }

    /**
     * Blocking wrappers so assertions can read the store from outside suspend code.
     */
    private fun item(id: String) = runBlocking { storage.store.getById(id) }

    private fun activeIds() = runBlocking { storage.store.getAllActive().map { it.id } }

    @After
    fun tearDown() {
        engines.forEach { it.close() }
        scope.cancel()
        storage.close()
    }

    @Test
    fun startedEngineUploadsAndCloseUnregistersItButLeavesTheScope() = runBlocking<Unit> {
        val handler = TestHandler()
        val engine = engine(handler)
        engine.start()
        assertSame(engine, UploaderEngineRegistry.current)

        engine.enqueue("upload", "photo.jpg")
        assertTrue(engine.awaitDrained(5.seconds))
        assertEquals("photo.jpg", handler.attempts.single().second)

        engine.close()
        assertNull(UploaderEngineRegistry.current)
        // The scope belongs to the caller, so close must leave its Job running.
        assertTrue(scope.coroutineContext[kotlinx.coroutines.Job]!!.isActive)
    }

    @Test
    fun keepIsRefusedWhilePendingOrInFlightAndReplaceReplaces() = runBlocking<Unit> {
        // A Detached result with a 60 s lease leaves the item IN_FLIGHT after drain, so the KEEP
        // refusal is checked in that state too.
        val handler = TestHandler().apply { script = { AttemptResult.Detached(60_000) } }
        val engine = engine(handler)
        assertTrue(engine.enqueue("upload", "first", uniqueKey = "k"))
        assertFalse(engine.enqueue("upload", "second", uniqueKey = "k"))

        engine.drain()
        assertEquals(UploaderItemState.IN_FLIGHT, storage.store.getAllActive().single().state)
        assertFalse(engine.enqueue("upload", "second", uniqueKey = "k"))

        assertTrue(engine.enqueue("upload", "third", uniqueKey = "k", conflictPolicy = ConflictPolicy.REPLACE))
        // TestHandler encodes by reversing, so "third" is stored as its reverse.
        assertEquals("driht", storage.store.getAllActive().single().payload)
        assertThrows(IllegalArgumentException::class.java) { runBlocking { engine.enqueue("unknown", "x") } }
    }

    @Test
    fun retryRecordsTheAttemptAndBacksOff() = runBlocking<Unit> {
        val handler = TestHandler().apply { script = { AttemptResult.Retry(IOException("offline")) } }
        val engine = engine(handler)
        engine.enqueue("upload", "a")
        val id = activeIds().single()

        engine.drain()
        assertEquals(1, item(id)!!.attempts)
        // now is 1 000 and the default ExponentialBackoffRetryPolicy waits 1 000 ms after the
        // first failure, giving 2 000. lastError is the throwable's toString.
        assertEquals(now + 1_000, item(id)!!.nextRunAtEpochMillis)
        assertEquals("java.io.IOException: offline", item(id)!!.lastError)
        assertEquals(UploaderItemState.PENDING, item(id)!!.state)

        // At 1 999 the item is one millisecond early and drain skips it. At 2 000 it runs with
        // attempts = 1, and the second backoff of 2 000 ms puts the next run at 4 000.
        now += 999
        engine.drain()
        assertEquals(1, handler.attempts.size)
        now += 1
        engine.drain()
        assertEquals(1, handler.attempts.last().first.attempts)
        assertEquals(now + 2_000, item(id)!!.nextRunAtEpochMillis)
    }

    @Test
    fun retriedItemRunsAgainWhenDueInProcess() = runBlocking<Unit> {
        val handler = TestHandler(retryPolicy = { 50.milliseconds })
        // The first attempt retries after the handler's own 50 ms policy. No further drain is
        // called, so the engine's timer must wake the item; the attempts seen are 0 then 1.
        handler.script = { if (it.attempts == 0) AttemptResult.Retry() else AttemptResult.Success }
        val engine = engine(handler, systemClock = true)
        engine.start()
        engine.enqueue("upload", "a")
        assertTrue(engine.awaitDrained(5.seconds))
        assertEquals(listOf(0, 1), handler.attempts.map { it.first.attempts })
    }

    @Test
    fun successAndDropDeleteWhileParkKeeps() = runBlocking<Unit> {
        val handler = TestHandler()
        // Reads the payload just recorded, since execute appends it before calling script.
        handler.script = {
            when (handler.attempts.last().second) {
                "drop" -> AttemptResult.Drop("rejected")
                "park" -> AttemptResult.Park("needs a person")
                else -> AttemptResult.Success
            }
        }
        val engine = engine(handler)
        listOf("ok", "drop", "park").forEach { engine.enqueue("upload", it) }
        // The test relies on getAllActive listing items in enqueue order, so the last id belongs
        // to "park".
        val parked = activeIds().last()

        engine.drain()
        // A parked row still exists but is not active, so getAllActive is empty while getById
        // still finds it.
        assertEquals(emptyList<String>(), activeIds())
        assertEquals(UploaderItemState.PARKED, item(parked)!!.state)
        assertEquals("needs a person", item(parked)!!.lastError)
    }

    @Test
    fun detachedItemComesBackAfterItsLease() = runBlocking<Unit> {
        val handler = TestHandler()
        // The 5 000 ms lease taken at now = 1 000 ends at 6 000. Advancing now to 6 000 makes the
        // item due again, and that attempt sees wasDetached true.
        handler.script = { if (it.wasDetached) AttemptResult.Success else AttemptResult.Detached(5_000) }
        val engine = engine(handler)
        engine.enqueue("upload", "a")

        engine.drain()
        assertEquals(now + 5_000, storage.store.getAllActive().single().leaseUntilEpochMillis)
        now += 5_000
        engine.drain()
        assertEquals(listOf(false, true), handler.attempts.map { it.first.wasDetached })
        assertEquals(emptyList<String>(), activeIds())
    }

    @Test
    fun laterItemWaitsBehindAnEarlierOneInBackoff() = runBlocking<Unit> {
        val handler = TestHandler(orderingKey = "album")
        // Only the very first attempt overall retries. Sharing the ordering key "album", "second"
        // is not started while "first" waits out its 1 000 ms backoff; after it, both run in
        // order.
        handler.script = { if (it.attempts == 0 && handler.attempts.size == 1) AttemptResult.Retry() else AttemptResult.Success }
        val engine = engine(handler)
        engine.enqueue("upload", "first")
        engine.enqueue("upload", "second")

        engine.drain()
        assertEquals(listOf("first"), handler.attempts.map { it.second })
        now += 1_000
        engine.drain()
        assertEquals(listOf("first", "first", "second"), handler.attempts.map { it.second })
    }

    @Test
    fun itemRunsOnlyOnceItsConstraintTurnsTrue() = runBlocking<Unit> {
        // The constraint stays false for 300 ms and the started engine attempts nothing; once it
        // turns true, the queue drains.
        val network = MutableStateFlow(false)
        val provider = object : ConstraintProvider {
            override val key = "network"
            override val satisfied = network
        }
        val handler = TestHandler(constraintKeys = setOf("network"))
        val engine = engine(handler, provider)
        engine.start()
        engine.enqueue("upload", "a")

        assertFalse(engine.awaitDrained(300.milliseconds))
        assertEquals(0, handler.attempts.size)
        network.value = true
        assertTrue(engine.awaitDrained(5.seconds))
    }

    @Test
    fun settleRetryRequeuesAParkedItemAndDropDeletesIt() = runBlocking<Unit> {
        val handler = TestHandler().apply { script = { AttemptResult.Park("bad") } }
        val engine = engine(handler)
        engine.enqueue("upload", "a")
        engine.enqueue("upload", "b")
        val (a, b) = activeIds()
        engine.drain()

        // At now = 61 000, settle Retry moves parked "a" back to PENDING, due at 61 000. Drop
        // deletes "b" outright.
        now += 60_000
        engine.settle(a, SettleResult.Retry)
        assertEquals(UploaderItemState.PENDING, item(a)!!.state)
        assertEquals(now, item(a)!!.nextRunAtEpochMillis)
        engine.settle(b, SettleResult.Drop("obsolete"))
        assertNull(item(b))

        handler.script = { AttemptResult.Success }
        engine.drain()
        assertNull(item(a))
    }

    @Test
    fun observeCancelCancelByTagAndClearReachTheStore() = runBlocking<Unit> {
        val engine = engine(TestHandler())
        engine.enqueue("upload", "a", tag = "album")
        engine.enqueue("upload", "b", tag = "album")
        engine.enqueue("upload", "c")
        engine.enqueue("upload", "d")
        // Payloads are single letters, so reversed storage does not change them. cancel removes
        // "d" by id, cancelByTag removes "a" and "b", and clear removes "c".
        suspend fun payloads() = engine.observe("upload").first().map { it.payload }

        assertEquals(listOf("a", "b", "c", "d"), payloads())
        engine.cancel(activeIds().last())
        engine.cancelByTag("album")
        assertEquals(listOf("c"), payloads())
        engine.clear()
        assertEquals(emptyList<String>(), payloads())
    }
}
