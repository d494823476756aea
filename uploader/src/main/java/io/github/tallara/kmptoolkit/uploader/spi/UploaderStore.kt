/*
 * Declares the persistence operations for uploader items: inserting, reading, observing by type,
 * recording failures with a next run time, leasing items as in flight, parking and deleting. It
 * holds no behaviour itself; each implementation supplies it.
 */
package io.github.tallara.kmptoolkit.uploader.spi

import io.github.tallara.kmptoolkit.uploader.UploaderItem
import kotlinx.coroutines.flow.Flow

/**
 * Persistence contract for uploader items.
 */
interface UploaderStore {
    suspend fun insertKeep(record: UploaderItem): Boolean
    suspend fun insertReplace(record: UploaderItem)

    suspend fun getById(id: String): UploaderItem?
    suspend fun getAllActive(): List<UploaderItem>
    /**
     * Unlike the other reads, this is not suspending and returns a Flow, so callers collect it for
     * updates rather than receiving one list.
     */
    fun observeByType(type: String): Flow<List<UploaderItem>>

    /** Stores a failed attempt and the time of the next run. */
    suspend fun recordFailure(
        id: String,
        attempts: Int,
        nextRunAtEpochMillis: Long,
        lastError: String?,
        expectedLeaseUntilEpochMillis: Long? = null,
    ): Boolean

    /**
     * The lease end is in epoch milliseconds, the same unit as recordFailure's optional
     * expectedLeaseUntilEpochMillis.
     */
    suspend fun markInFlight(id: String, leaseUntilEpochMillis: Long)
    suspend fun park(id: String, lastError: String?)

    suspend fun deleteById(id: String)
    suspend fun deleteByTag(tag: String)
    suspend fun clearAll()
}
