package io.github.tallara.kmptoolkit.uploader.sqldelight

import java.util.concurrent.CancellationException

/**
 * Deletes the row with the given [id]; storage failures are wrapped in [UploaderStorageException].
 */
internal suspend fun SqlDelightUploaderStore.deleteByIdOnDatabaseThread(id: String) {
    val op = UploaderStorageOperation.DELETE_BY_ID
    try {
        // No row count is checked, so an unknown id completes without error.
        queries.deleteById(id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: UploaderStorageException) {
        // Already-wrapped failures pass through, so a storage exception is never wrapped twice.
        throw e
    } catch (e: Throwable) {
        throw UploaderStorageException(op, e)
    }
}
