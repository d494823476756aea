package io.github.tallara.kmptoolkit.uploader.sqldelight

import io.github.tallara.kmptoolkit.uploader.UploaderItem

import java.util.concurrent.CancellationException

/**
 * Returns the row with the given [id], or null if there is none; storage failures are wrapped in
 * [UploaderStorageException].
 */
internal suspend fun SqlDelightUploaderStore.getByIdOnDatabaseThread(id: String): UploaderItem? {
    val op = UploaderStorageOperation.GET_BY_ID
    try {
        // executeAsOneOrNull throws when more than one row matches; that failure is wrapped as a
        // storage error below.
        return queries.selectById(id).executeAsOneOrNull()?.toUploaderItem()
    } catch (e: CancellationException) {
        throw e
    } catch (e: UploaderStorageException) {
        throw e
    } catch (e: Throwable) {
        throw UploaderStorageException(op, e)
    }
}
