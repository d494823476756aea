package io.github.tallara.kmptoolkit.uploader

import kotlin.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Process-scoped hand-off slot for the active engine, so it can be reached
 * without carrying a reference, whether it is registered before or after
 * the consumer looks.
 */
public object UploaderEngineRegistry {

    private val slot = MutableStateFlow<UploaderEngine?>(null)

    /**
     * Returns the currently registered engine synchronously if there is one,
     * otherwise `null`.
     */
    public val current: UploaderEngine?
        get() = slot.value

    /**
     * Registers [engine]. Last registration wins.
     */
    public fun register(engine: UploaderEngine) {
        slot.value = engine
    }

    /**
     * Clears the slot only if [engine] is still the registered one, so an
     * already-replaced engine does not wipe out its successor.
     */
    public fun unregister(engine: UploaderEngine) {
        // The check and clear are one atomic step, so a register racing with this call is never
        // undone by it.
        slot.compareAndSet(engine, null)
    }

    /**
     * Suspends until an engine is registered or [timeout] elapses (returns
     * `null` on timeout).
     */
    public suspend fun await(timeout: Duration): UploaderEngine? =
        withTimeoutOrNull(timeout) {
            // StateFlow replays its current value, so an engine registered before this call
            // returns at once; filterNotNull skips the null left by unregister.
            slot.filterNotNull().first()
        }
}
