package io.github.tallara.kmptoolkit.uploader

import io.github.tallara.kmptoolkit.logging.Logger
import io.github.tallara.kmptoolkit.logging.NoopLogger
import io.github.tallara.kmptoolkit.uploader.spi.ConstraintProvider
import io.github.tallara.kmptoolkit.uploader.spi.TransactionRunner
import io.github.tallara.kmptoolkit.uploader.spi.UploaderStore
import io.github.tallara.kmptoolkit.uploader.spi.WakeScheduler
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope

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

/**
 * Factory for the [UploaderEngine] contract: wires the [Logger], the [TransactionRunner], the [WakeScheduler], the [UploaderClock], and the item-id source ([randomUploaderItemId] by default); [scope] is supplied by the caller so its lifetime is controlled by the host.
 */
public fun createUploaderEngine(
    store: UploaderStore,
    handlers: List<UploaderHandler<*>>,
    scope: CoroutineScope,
    constraintProviders: List<ConstraintProvider> = emptyList(),
    transactionRunner: TransactionRunner = TransactionRunner.Direct,
    wakeScheduler: WakeScheduler = WakeScheduler.NoOp,
    config: UploaderConfig = UploaderConfig(),
    logger: Logger = NoopLogger,
    clock: UploaderClock = UploaderClock.system,
    idGenerator: () -> String = ::randomUploaderItemId,
): UploaderEngine = DefaultUploaderEngine(
    store = store,
    handlers = handlers,
    scope = scope,
    constraintProviders = constraintProviders,
    transactionRunner = transactionRunner,
    wakeScheduler = wakeScheduler,
    config = config,
    logger = logger,
    clock = clock,
    idGenerator = idGenerator,
)
