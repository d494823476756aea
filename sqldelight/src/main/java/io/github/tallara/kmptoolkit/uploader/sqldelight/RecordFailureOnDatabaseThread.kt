/*
 * Records a failed attempt on one queued item by storing its attempt count, next run time and last
 * error, and reports whether the update changed anything.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight

internal class RecordFailureOnDatabaseThread(
    private val store: SqlDelightUploaderStore,
    private val attempts: Int,
    private val nextRunAtEpochMillis: Long,
    private val lastError: String?,
    private val id: String,
    private val expectedLeaseUntilEpochMillis: Long?,
) {
    /** Returns whether any row was updated. */
    suspend operator fun invoke(): Boolean =
        mapFailures(UploaderStorageOperation.RECORD_FAILURE) {
            // The updated-row count is compared with zero, so an update that matches no row (for
            // example, an id or expectedLease that fits no row) returns false.
            store.queries
                .recordFailure(
                    attempts = attempts.toLong(),
                    nextRunAt = nextRunAtEpochMillis,
                    lastError = lastError,
                    id = id,
                    expectedLease = expectedLeaseUntilEpochMillis,
                )
                .value > 0
        }
}
