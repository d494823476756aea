package io.github.tallara.kmptoolkit.uploader

import kotlinx.coroutines.delay

/**
 * Waits [delayMillis], then triggers the engine.
 */
internal class ScheduleAlarmAction(
    /** The delay in milliseconds. */
    private val delayMillis: Long,
    private val engine: DefaultUploaderEngine,
) {
    suspend operator fun invoke() {
        // delay suspends without blocking a thread. Cancelling during the wait skips the trigger.
        delay(delayMillis)
        engine.trigger()
    }
}
