/*
 * Clears every uploader row through the store's delete-all query, tagging failures as CLEAR_ALL.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight

import java.util.concurrent.CancellationException

/**
 * Deletes every uploader row; storage failures are wrapped in [UploaderStorageException].
 */
internal suspend fun SqlDelightUploaderStore.clearAllOnDatabaseThread() {
    val op = UploaderStorageOperation.CLEAR_ALL
    try {
        queries.deleteAll()
    } catch (e: CancellationException) {
        // Cancellation is rethrown unchanged so coroutine cancellation is not reported as a
        // storage failure.
        throw e
    } catch (e: UploaderStorageException) {
        throw e
    } catch (e: Throwable) {
        throw UploaderStorageException(op, e)
    }
}
