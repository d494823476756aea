package io.github.tallara.kmptoolkit.uploader

import kotlin.time.Duration

/**
 * An [Uploader] with a lifecycle: [start], [drain], [settle], [awaitDrained] and [close].
 */
public interface UploaderEngine : Uploader {

    /**
     * Starts the engine's internals.
     */
    public fun start()

    /**
     * Forces an immediate reconcile pass without waiting for a state-driving signal.
     */
    public suspend fun drain()

    /**
     * Settles a dead-lettered item by id with [result].
     */
    public suspend fun settle(id: String, result: SettleResult)

    /**
     * Waits until the enqueued work has drained or [timeout] elapses, counting from call time.
     * Returns whether the work drained in time.
     */
    public suspend fun awaitDrained(timeout: Duration): Boolean

    /**
     * Closes the engine.
     */
    public fun close()
}
