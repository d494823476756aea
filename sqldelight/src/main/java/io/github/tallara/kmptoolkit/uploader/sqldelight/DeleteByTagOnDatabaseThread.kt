package io.github.tallara.kmptoolkit.uploader.sqldelight

import java.util.concurrent.CancellationException

/**
 * Deletes all rows with the given [tag]; storage failures are wrapped in [UploaderStorageException].
 */
internal suspend fun SqlDelightUploaderStore.deleteByTagOnDatabaseThread(tag: String) {
    val op = UploaderStorageOperation.DELETE_BY_TAG
    try {
        // No row count is checked, so a tag with no rows completes without error.
        queries.deleteByTag(tag)
    } catch (e: CancellationException) {
        throw e
    } catch (e: UploaderStorageException) {
        // Already-wrapped failures pass through, so a storage exception is never wrapped twice.
        throw e
    } catch (e: Throwable) {
        throw UploaderStorageException(op, e)
    }
}
