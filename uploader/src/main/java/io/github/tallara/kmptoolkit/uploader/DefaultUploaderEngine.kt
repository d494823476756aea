/*
 * Runs the upload queue on the caller's scope. start launches a loop that turns conflated trigger
 * signals into drain passes, plus one collector per constraint provider that triggers passes.
 * enqueue encodes the payload through its handler, inserts it inside a transaction and triggers a
 * pass when it is stored. Each pass holds passLock, attempts ready items, records every outcome in
 * the store, then afterPass arranges the next wake-up and alarm. finishedPasses lets awaitDrained
 * check again after each pass, and close cancels every job the engine launched.
 */
package io.github.tallara.kmptoolkit.uploader

import io.github.tallara.kmptoolkit.logging.Logger
import io.github.tallara.kmptoolkit.uploader.spi.ConstraintProvider
import io.github.tallara.kmptoolkit.uploader.spi.TransactionRunner
import io.github.tallara.kmptoolkit.uploader.spi.UploaderStore
import io.github.tallara.kmptoolkit.uploader.spi.WakeScheduler
import kotlin.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The [UploaderEngine] that [createUploaderEngine] builds. Each pass reads the active items in
 * enqueue order and attempts those that are due, whose constraints hold and whose ordering key
 * no earlier active item holds.
 */
internal class DefaultUploaderEngine(
    internal val store: UploaderStore,
    handlers: List<UploaderHandler<*>>,
    private val scope: CoroutineScope,
    constraintProviders: List<ConstraintProvider>,
    private val transactionRunner: TransactionRunner,
    private val wakeScheduler: WakeScheduler,
    private val config: UploaderConfig,
    private val logger: Logger,
    private val clock: UploaderClock,
    private val idGenerator: () -> String,
) : UploaderEngine {

    /**
     * associateBy keeps the last handler for a duplicated type.
     */
    private val handlers = handlers.associateBy { it.type }
    /**
     * With duplicate keys, the last provider wins.
     */
    private val constraintProviders = constraintProviders.associateBy { it.key }

    /** Passes never overlap. */
    private val passLock = Mutex()
    /**
     * A conflated channel holds at most one signal, so trySend never suspends, and any number of
     * triggers during a pass lead to just one more pass.
     */
    private val triggers = Channel<Unit>(Channel.CONFLATED)

    /** Counts the finished passes, so that [awaitDrained] looks again after each. */
    private val finishedPasses = MutableStateFlow(0L)

    /** The parent of the engine's own jobs; closing cancels it, the caller's scope lives on. */
    private val jobs = SupervisorJob(scope.coroutineContext[Job])
    /**
     * The only pending alarm; afterPass cancels it before launching a new one, so at most one is
     * live.
     */
    private var alarm: Job? = null

    /**
     * Triggers sent before start wait in the channel as a single signal, and the loop handles them
     * once it starts.
     */
    override fun start() {
        UploaderEngineRegistry.register(this)
        scope.launch(jobs) {
            for (signal in triggers) {
                // CancellationException is rethrown so that close ends the loop; any other failure
                // is logged, and the loop waits for the next signal.
                try {
                    drain()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.warn("Uploader pass failed", e)
                }
            }
        }
        // Each collector triggers a pass, so items waiting on a constraint are tried again.
        for (provider in constraintProviders.values) {
            scope.launch(jobs) { TrueOnlyFlow(provider.satisfied).collect { trigger() } }
        }
        // The first pass picks up items already stored before start.
        trigger()
    }

    /** Asks for a pass; requests made while one is waiting to run fold into it. */
    internal fun trigger() {
        triggers.trySend(Unit)
    }

    /**
     * Cancelling jobs stops the trigger loop, the constraint collectors and any pending alarm, but
     * leaves the caller's scope running.
     */
    override fun close() {
        jobs.cancel()
        UploaderEngineRegistry.unregister(this)
    }

    override suspend fun <P : Any> enqueue(
        type: String,
        payload: P,
        uniqueKey: String?,
        tag: String?,
        conflictPolicy: ConflictPolicy,
    ): Boolean {
        // The cast is unchecked because handlers are keyed only by type string; requireNotNull
        // throws IllegalArgumentException when no handler is registered for the type.
        @Suppress("UNCHECKED_CAST")
        val handler = requireNotNull(handlers[type] as UploaderHandler<P>?) { "No handler for type $type" }
        // The same instant is used as creation time and first run time, so a new item is due right
        // away.
        val now = clock.nowEpochMillis()
        val record = UploaderItem(
            id = idGenerator(),
            type = type,
            payload = handler.encodePayload(payload),
            schemaVersion = handler.schemaVersion,
            uniqueKey = uniqueKey,
            orderingKey = handler.orderingKey(payload),
            tag = tag,
            state = UploaderItemState.PENDING,
            attempts = 0,
            nextRunAtEpochMillis = now,
            createdAtEpochMillis = now,
            lastError = null,
            leaseUntilEpochMillis = 0,
        )
        // The result of the insert inside the transaction decides whether the record was stored.
        val stored = transactionRunner.inTransaction { EnqueueInsertedAction(conflictPolicy, this, record)() }
        // Only a stored item triggers a pass; a refused enqueue changes nothing.
        if (stored) trigger()
        return stored
    }

    override fun observe(type: String): Flow<List<UploaderItem>> = store.observeByType(type)

    override suspend fun cancel(id: String) = store.deleteById(id)

    override suspend fun cancelByTag(tag: String) = store.deleteByTag(tag)

    override suspend fun clear() = store.clearAll()

    /**
     * Every due check in one pass compares against passStart, taken once, so items that fall due
     * during the pass wait for a later pass.
     */
    override suspend fun drain(): Unit = passLock.withLock {
        val passStart = clock.nowEpochMillis()
        // Holds the ordering keys of items that stay active in this pass. Example: A and B share
        // key k and A comes first; if A is retried or is not yet due, k is held and B is skipped,
        // but if A succeeds, B may run in the same pass.
        val heldOrderingKeys = mutableSetOf<String>()
        for (item in store.getAllActive()) {
            val key = item.orderingKey
            if (key != null && key in heldOrderingKeys) continue
            // A key is held only when its item is still active after runIfReady.
            if (runIfReady(item, passStart) && key != null) heldOrderingKeys += key
        }
        afterPass(passStart)
        // The counter goes up after afterPass, so awaitDrained checks the store as the pass left
        // it.
        finishedPasses.value++
    }

    /** Attempts [item] when it is due and its constraints hold; returns whether it is still active. */
    private suspend fun runIfReady(item: UploaderItem, now: Long): Boolean {
        // An item whose type has no handler is parked and reported inactive, so its ordering key
        // does not block later items.
        val handler = handlers[item.type]
        if (handler == null) {
            store.park(item.id, "No handler for type ${item.type}")
            return false
        }
        // A constraint key with no provider counts as unsatisfied, so the item waits; a handler
        // with no constraint keys is always satisfied.
        val satisfied = handler.constraintKeys.all { constraintProviders[it]?.satisfied?.value == true }
        // An item that is not due or not allowed counts as still active, so it holds its ordering
        // key.
        return if (item.dueAtEpochMillis() <= now && satisfied) attempt(handler, item) else true
    }

    /** When an active item is next due: at its lease end while in flight, else at its next run. */
    private fun UploaderItem.dueAtEpochMillis(): Long =
        if (state == UploaderItemState.IN_FLIGHT) leaseUntilEpochMillis else nextRunAtEpochMillis

    /**
     * The lease is taken before the handler runs: with the default 10-minute attemptLease, an item
     * started at 1000 is held until 601000, and it comes due again then if no outcome is recorded.
     */
    private suspend fun <P : Any> attempt(handler: UploaderHandler<P>, item: UploaderItem): Boolean {
        val leaseUntil = clock.nowEpochMillis() + config.attemptLease.inWholeMilliseconds
        store.markInFlight(item.id, leaseUntil)
        // wasDetached is true when the item was already in flight, that is when a lease had
        // expired or an earlier attempt returned Detached.
        val context = AttemptContext(
            id = item.id,
            attempts = item.attempts,
            uniqueKey = item.uniqueKey,
            orderingKey = item.orderingKey,
            wasDetached = item.state == UploaderItemState.IN_FLIGHT,
        )
        // Any exception other than cancellation becomes a Retry; cancellation propagates and
        // leaves the item in flight until its lease ends.
        val result = try {
            handler.execute(context, handler.decodePayload(item.payload))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AttemptResult.Retry(e)
        }
        when (result) {
            AttemptResult.Success -> store.deleteById(item.id)
            is AttemptResult.Retry -> {
                // Example: an item with 2 failed attempts fails again, so attempts becomes 3, and
                // the default exponential policy gives 4 seconds, so nextRunAt is now plus 4000.
                val attempts = item.attempts + 1
                val nextRunAt = clock.nowEpochMillis() + handler.retryPolicy.delayFor(attempts).inWholeMilliseconds
                store.recordFailure(item.id, attempts, nextRunAt, result.cause?.toString(), leaseUntil)
            }
            is AttemptResult.Drop -> {
                logger.warn("Dropped uploader item ${item.id}: ${result.reason}")
                store.deleteById(item.id)
            }
            is AttemptResult.Park -> store.park(item.id, result.reason)
            is AttemptResult.Detached -> store.markInFlight(item.id, clock.nowEpochMillis() + result.leaseMillis)
        }
        // Only Retry and Detached leave the item active; Success, Drop and Park take it out of the
        // active list.
        return result is AttemptResult.Retry || result is AttemptResult.Detached
    }

    /**
     * With work left, schedules the wake-up and one alarm for the earliest run or lease end still
     * ahead; with none left, cancels the wake-up.
     */
    private suspend fun afterPass(passStart: Long) {
        // The store is read again after the pass, because attempts have changed it.
        val left = store.getAllActive()
        alarm?.cancel()
        if (left.isEmpty()) {
            wakeScheduler.cancelWake()
            return
        }
        // The wake-up is scheduled whenever any active item remains, even when no alarm follows.
        wakeScheduler.scheduleWake()
        // Times at or before passStart are left out, so an item that was due but held back by a
        // constraint or an ordering key sets no immediate alarm. Example: passStart 1000 and due
        // times 900, 5000 and 3000 give nextWake 3000; if all are at or before 1000, no alarm is
        // set.
        val nextWake = left
            .map { it.dueAtEpochMillis() }
            .filter { it > passStart }
            .minOrNull() ?: return
        // The pass may have run past nextWake, so the delay is clamped to zero.
        val delayMillis = (nextWake - clock.nowEpochMillis()).coerceAtLeast(0)
        alarm = scope.launch(jobs) { ScheduleAlarmAction(delayMillis, this@DefaultUploaderEngine)() }
    }

    /**
     * Only parked items are settled; a missing or active id returns early without triggering a
     * pass.
     */
    override suspend fun settle(id: String, result: SettleResult) {
        val item = store.getById(id)?.takeIf { it.state == UploaderItemState.PARKED } ?: return
        when (result) {
            // Retry keeps the attempt count and lastError and sets the next run to now, so the
            // item is due in the next pass.
            SettleResult.Retry -> store.recordFailure(item.id, item.attempts, clock.nowEpochMillis(), item.lastError)
            is SettleResult.Drop -> {
                logger.debug("Dropped parked uploader item ${item.id}: ${result.reason}")
                store.deleteById(item.id)
            }
        }
        trigger()
    }

    /**
     * StateFlow.first checks the current value at once, so an empty store returns true without a
     * pass; otherwise the store is checked again after each finished pass, and the timeout returns
     * false.
     */
    override suspend fun awaitDrained(timeout: Duration): Boolean =
        withTimeoutOrNull(timeout) { finishedPasses.first { store.getAllActive().isEmpty() } } != null
}
