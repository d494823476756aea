package io.github.tallara.kmptoolkit.uploader

import android.content.Context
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
