package io.github.tallara.kmptoolkit.uploader

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import io.github.tallara.kmptoolkit.logging.Logger
import io.github.tallara.kmptoolkit.logging.NoopLogger
import io.github.tallara.kmptoolkit.uploader.spi.WakeScheduler

/** WorkManager unique work name. Defaults to `"<applicationId>.uploader.wake"`. */
fun WorkManagerWakeConfig.resolveWorkName(applicationId: String): String =
    uniqueWorkName ?: "$applicationId.uploader.wake"

/**
 * Builds the real [WakeScheduler] backed by WorkManager, bound to the application context.
 */
fun createWorkManagerWakeScheduler(
    context: Context,
    config: WorkManagerWakeConfig = WorkManagerWakeConfig(),
    logger: Logger = NoopLogger,
): WakeScheduler = WorkManagerWakeScheduler(context.applicationContext, config, logger)

/**
 * Wakes the uploader through WorkManager: unique work that runs [UploaderDrainWorker].
 */
internal class WorkManagerWakeScheduler(
    private val context: Context,
    private val config: WorkManagerWakeConfig,
    private val logger: Logger,
) : WakeScheduler {

    private val workName = config.resolveWorkName(context.packageName)

    /** Enqueues the drain work unless work of that name is already enqueued or running. */
    override fun scheduleWake() {
        val input = Data.Builder()
            .putLong(UploaderDrainWorker.ENGINE_WAIT_MILLIS_KEY, config.engineWait.inWholeMilliseconds)
            .putLong(UploaderDrainWorker.DRAIN_BUDGET_MILLIS_KEY, config.drainBudget.inWholeMilliseconds)
            .build()
        val request = OneTimeWorkRequest.Builder(UploaderDrainWorker::class.java).setInputData(input).build()
        WorkManager.getInstance(context).enqueueUniqueWork(workName, ExistingWorkPolicy.KEEP, request)
        logger.debug("Scheduled uploader wake-up $workName")
    }

    override fun cancelWake() {
        WorkManager.getInstance(context).cancelUniqueWork(workName)
        logger.debug("Cancelled uploader wake-up $workName")
    }
}
