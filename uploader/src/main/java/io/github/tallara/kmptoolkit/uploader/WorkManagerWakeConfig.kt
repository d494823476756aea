/*
 * Settings for the worker the WorkManager wake-up runs: the unique work name, how long the worker
 * waits for an engine to be registered, and how long it lets that engine drain.
 */
package io.github.tallara.kmptoolkit.uploader

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * How the WorkManager wake-up runs [UploaderDrainWorker].
 */
public data class WorkManagerWakeConfig(
    /** The unique work name; `null` for the default, see [resolveWorkName]. */
    val uniqueWorkName: String? = null,
    /** How long the worker waits for an engine to be registered. */
    val engineWait: Duration = DEFAULT_ENGINE_WAIT,
    /** How long the worker waits for the registered engine to drain. */
    val drainBudget: Duration = DEFAULT_DRAIN_BUDGET,
) {
    public companion object {
        /**
         * By default the worker waits 30 seconds for an engine to be registered.
         */
        public val DEFAULT_ENGINE_WAIT: Duration = 30.seconds

        /** Below WorkManager's ten-minute limit for one run of a worker. */
        public val DEFAULT_DRAIN_BUDGET: Duration = 8.minutes
    }
}
