/*
 * Implements UploaderStore over the generated SQLDelight queries and maps rows to UploaderItem and
 * back. Every public call goes through onDatabaseThread, which hops to one daemon executor thread
 * unless the caller is already on it. So all database work is serialized, and a transaction
 * holding that thread runs the store's calls inside it. The query work itself sits in the
 * OnDatabaseThread helpers and callable classes, which are only invoked from within that hop.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight

import app.cash.sqldelight.coroutines.asFlow
import io.github.tallara.kmptoolkit.uploader.UploaderItem
import io.github.tallara.kmptoolkit.uploader.UploaderItemState
import io.github.tallara.kmptoolkit.uploader.spi.UploaderStore
import io.github.tallara.kmptoolkit.uploader.sqldelight.db.KmpToolkitUploaderDatabase
import io.github.tallara.kmptoolkit.uploader.sqldelight.db.Kmptoolkit_uploader_item
import io.github.tallara.kmptoolkit.uploader.sqldelight.db.UploaderItemQueries
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.withContext

/**
 * The SQLDelight [UploaderStore]: every call runs on one database thread, so calls made inside a
 * transaction that holds that thread join the transaction.
 */
internal class SqlDelightUploaderStore(
    internal val database: KmpToolkitUploaderDatabase,
) : UploaderStore {

    internal val queries: UploaderItemQueries = database.uploaderItemQueries

    /**
     * Set by the thread factory when the executor creates its one thread. It stays uninitialized
     * until the first dispatch, which is why onDatabaseThread checks isInitialized before
     * comparing.
     */
    private lateinit var databaseThread: Thread
    /**
     * A single thread keeps every query in order; daemon so a store that is never closed does not
     * keep the JVM alive.
     */
    private val databaseDispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "uploader-database").apply { isDaemon = true }.also { databaseThread = it }
    }.asCoroutineDispatcher()

    /** Runs [block] on the database thread; on that thread already, it runs in place. */
    internal suspend fun <R> onDatabaseThread(block: suspend () -> R): R =
        if (::databaseThread.isInitialized && Thread.currentThread() === databaseThread) {
            // Already on the database thread, as inside transactionRunner's block. Dispatching
            // again would queue behind the very task that is waiting, and it would never run.
            block()
        } else {
            withContext(databaseDispatcher) { block() }
        }

    internal fun toUploaderItem(row: Kmptoolkit_uploader_item): UploaderItem = row.toUploaderItem()

    /** Stops the database thread. */
    internal fun close() = databaseDispatcher.close()

    override suspend fun insertKeep(record: UploaderItem): Boolean =
        onDatabaseThread { insertKeepOnDatabaseThread(record) }

    override suspend fun insertReplace(record: UploaderItem) =
        onDatabaseThread { insertReplaceOnDatabaseThread(record) }

    override suspend fun getById(id: String): UploaderItem? = onDatabaseThread { getByIdOnDatabaseThread(id) }

    override suspend fun getAllActive(): List<UploaderItem> = onDatabaseThread { getAllActiveOnDatabaseThread() }

    /**
     * The query's flow passes through ObserveByTypeMapFlow and ObserveByTypeItemsFlow, both given
     * this store, and any upstream error is handed to observeByTypeCatch.
     */
    override fun observeByType(type: String): Flow<List<UploaderItem>> =
        ObserveByTypeItemsFlow(ObserveByTypeMapFlow(queries.selectByType(type).asFlow(), this), this)
            .catch { it.observeByTypeCatch() }

    override suspend fun recordFailure(
        id: String,
        attempts: Int,
        nextRunAtEpochMillis: Long,
        lastError: String?,
        expectedLeaseUntilEpochMillis: Long?,
    ): Boolean = onDatabaseThread {
        // StorageTest shows what the lease check does. With an expected lease of 4 000 against a
        // stored 5 000, this returns false and the row is unchanged. With the matching 5 000 it
        // returns true, and the row is back to PENDING with the attempts, next run and error
        // written.
        RecordFailureOnDatabaseThread(this, attempts, nextRunAtEpochMillis, lastError, id, expectedLeaseUntilEpochMillis)()
    }

    override suspend fun markInFlight(id: String, leaseUntilEpochMillis: Long) = markInFlightOnDatabaseThread(id, leaseUntilEpochMillis)

    override suspend fun park(id: String, lastError: String?) = onDatabaseThread { ParkOnDatabaseThread(this, lastError, id)() }

    override suspend fun deleteById(id: String) = onDatabaseThread { deleteByIdOnDatabaseThread(id) }

    override suspend fun deleteByTag(tag: String) = onDatabaseThread { deleteByTagOnDatabaseThread(tag) }

    override suspend fun clearAll() = onDatabaseThread { clearAllOnDatabaseThread() }
}

/**
 * state is stored as the enum name and read back with valueOf, so a row whose name matches no
 * UploaderItemState constant throws IllegalArgumentException. Integer columns come back as Long
 * and are narrowed to Int.
 */
internal fun Kmptoolkit_uploader_item.toUploaderItem(): UploaderItem = UploaderItem(
    id = id,
    type = type,
    payload = payload,
    schemaVersion = schema_version.toInt(),
    uniqueKey = unique_key,
    orderingKey = ordering_key,
    tag = tag,
    state = UploaderItemState.valueOf(state),
    attempts = attempts.toInt(),
    nextRunAtEpochMillis = next_run_at,
    createdAtEpochMillis = created_at,
    lastError = last_error,
    leaseUntilEpochMillis = lease_until,
)

/** Inserts [record] as a new row; the table assigns its sequence. */
internal fun insert(queries: UploaderItemQueries, record: UploaderItem) {
    // Uses the same column mapping that toUploaderItem reads, so an item round-trips equal, as
    // StorageTest's equality checks require.
    queries.insert(
        id = record.id,
        type = record.type,
        payload = record.payload,
        schemaVersion = record.schemaVersion.toLong(),
        uniqueKey = record.uniqueKey,
        orderingKey = record.orderingKey,
        tag = record.tag,
        state = record.state.name,
        attempts = record.attempts.toLong(),
        nextRunAt = record.nextRunAtEpochMillis,
        createdAt = record.createdAtEpochMillis,
        lastError = record.lastError,
        leaseUntil = record.leaseUntilEpochMillis,
    )
}
