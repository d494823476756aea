/*
 * Supplies SqlDelightUploaderStore's markInFlight. The update runs through onDatabaseThread, so a
 * call made inside a transaction that already holds the database thread runs in place and joins
 * that transaction.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight

import java.util.concurrent.CancellationException

// Leases the item until the given time on the database thread; any failure other than
// cancellation surfaces as an UploaderStorageException.

@Throws(UploaderStorageException::class, CancellationException::class)
internal suspend fun SqlDelightUploaderStore.markInFlightOnDatabaseThread(
    id: String,
    leaseUntilEpochMillis: Long,
): Unit = onDatabaseThread {
    // Failures are reported under MARK_IN_FLIGHT, so callers can tell which storage operation
    // failed.
    mapFailures(UploaderStorageOperation.MARK_IN_FLIGHT) {
        queries.markInFlight(leaseUntilEpochMillis, id)
    }
}
