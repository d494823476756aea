/*
 * Tests the WorkManager wake path under Robolectric. One test runs UploaderDrainWorker directly:
 * with no engine it asks for a retry, and with a started engine holding work it succeeds once the
 * drain ends. The other test shows that an engine built with the WorkManager wake scheduler
 * launches the drain worker while work is left. That worker passes the configured drain budget to
 * the registered engine's awaitDrained, and emptying the queue cancels it.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight

import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import io.github.tallara.kmptoolkit.uploader.AttemptResult
import io.github.tallara.kmptoolkit.uploader.UploaderDrainWorker
import io.github.tallara.kmptoolkit.uploader.UploaderEngine
import io.github.tallara.kmptoolkit.uploader.UploaderEngineRegistry
import io.github.tallara.kmptoolkit.uploader.WorkManagerWakeConfig
import io.github.tallara.kmptoolkit.uploader.createUploaderEngine
import io.github.tallara.kmptoolkit.uploader.createWorkManagerWakeScheduler
import io.github.tallara.kmptoolkit.uploader.spi.WakeScheduler
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WakeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val storage = inMemoryStorage()
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * A one-hour backoff keeps a retried item queued for the rest of the test, so work is still
     * left for the wake scheduler.
     */
    private val handler = TestHandler(retryPolicy = { 1.hours })

    private fun engine(wakeScheduler: WakeScheduler = WakeScheduler.NoOp) = createUploaderEngine(
        store = storage.store,
        handlers = listOf(handler),
        scope = scope,
        transactionRunner = storage.transactionRunner,
        wakeScheduler = wakeScheduler,
    )

    /** Builds the worker as WorkManager does, with the scheduler's input keys. */
    private fun worker(engineWaitMillis: Long, drainBudgetMillis: Long) = UploaderDrainWorker(
        context,
        WorkerParameters(
            Data.Builder()
                .putLong("kmptoolkit_uploader_engine_wait_millis", engineWaitMillis)
                .putLong("kmptoolkit_uploader_drain_budget_millis", drainBudgetMillis)
                .build(),
        ),
    )

    @After
    fun tearDown() {
        scope.cancel()
        storage.close()
    }

    @Test
    fun drainWorkerRetriesWithoutAnEngineAndSucceedsOnceTheEngineDrains() = runBlocking<Unit> {
        // No engine exists yet, so after waiting 50 ms the worker reports retry.
        assertEquals(Result.retry(), worker(engineWaitMillis = 50, drainBudgetMillis = 5_000).doWork())

        val engine = engine()
        // Slows each attempt so the item is still queued when the worker starts waiting.
        handler.script = { delay(200); AttemptResult.Success }
        engine.start()
        engine.enqueue("upload", "a")
        assertEquals(Result.success(), worker(engineWaitMillis = 5_000, drainBudgetMillis = 5_000).doWork())
        engine.close()
    }

    @Test
    fun wakeRunsTheDrainWorkerWhileWorkIsLeftAndIsCancelledWhenNoneIs() = runBlocking<Unit> {
        val budget = 7.seconds
        val engine = engine(createWorkManagerWakeScheduler(context, WorkManagerWakeConfig(drainBudget = budget)))
        val budgets = CompletableDeferred<Duration>()
        val cancelled = CompletableDeferred<Unit>()
        engine.start()
        // Stands where the worker looks, to see it call in and be cancelled.
        val watched = object : UploaderEngine by engine {
            override suspend fun awaitDrained(timeout: Duration): Boolean {
                budgets.complete(timeout)
                try {
                    awaitCancellation()
                } finally {
                    cancelled.complete(Unit)
                }
            }
        }
        UploaderEngineRegistry.register(watched)

        // Every attempt retries, so work stays left and the worker is launched. The timeout it
        // passes must equal the configured 7 s budget.
        handler.script = { AttemptResult.Retry() }
        engine.enqueue("upload", "a")
        assertEquals(budget, withTimeout(5.seconds) { budgets.await() })

        // With the queue emptied, the next drain leaves no work, so the scheduler cancels the
        // unique work and the suspended awaitDrained is cancelled.
        engine.clear()
        engine.drain()
        withTimeout(5.seconds) { cancelled.await() }
        UploaderEngineRegistry.unregister(watched)
        engine.close()
    }
}
