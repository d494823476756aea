package io.github.tallara.kmptoolkit.uploader

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * [CoroutineWorker] that waits up to the engine wait for an engine to be registered in
 * [UploaderEngineRegistry], then waits up to the drain budget for that engine to drain.
 * Retries when no engine is registered in time or the drain does not finish within
 * the budget.
 */
class UploaderDrainWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing input key falls back to the WorkManagerWakeConfig default, so the worker also
        // runs without input data.
        val engineWait = inputData.getLong(
            ENGINE_WAIT_MILLIS_KEY,
            WorkManagerWakeConfig.DEFAULT_ENGINE_WAIT.inWholeMilliseconds,
        ).toDuration(DurationUnit.MILLISECONDS)
        // No engine within the wait means retry rather than failure, so WorkManager tries again
        // and can find an engine registered later.
        val engine = UploaderEngineRegistry.await(engineWait)
            ?: return Result.retry()
        val drainBudget = inputData.getLong(
            DRAIN_BUDGET_MILLIS_KEY,
            WorkManagerWakeConfig.DEFAULT_DRAIN_BUDGET.inWholeMilliseconds,
        ).toDuration(DurationUnit.MILLISECONDS)
        // The budget counts from this call, so one run can last up to the engine wait plus the
        // drain budget.
        val drained = engine.awaitDrained(drainBudget)
        return if (drained) Result.success() else Result.retry()
    }

    companion object {
        internal const val ENGINE_WAIT_MILLIS_KEY = "kmptoolkit_uploader_engine_wait_millis"
        internal const val DRAIN_BUDGET_MILLIS_KEY = "kmptoolkit_uploader_drain_budget_millis"
    }
}
