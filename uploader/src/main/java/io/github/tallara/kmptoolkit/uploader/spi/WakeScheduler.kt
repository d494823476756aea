package io.github.tallara.kmptoolkit.uploader.spi

/** Wake hook — schedules or cancels a wake-up of the uploader. */
interface WakeScheduler {
    fun scheduleWake()
    fun cancelWake()

    /**
     * Both calls do nothing, so no wake-up is ever scheduled.
     */
    object NoOp : WakeScheduler {
        override fun scheduleWake() {}
        override fun cancelWake() {}
    }
}
