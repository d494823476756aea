package io.github.tallara.kmptoolkit.uploader.sqldelight

import io.github.tallara.kmptoolkit.uploader.UploaderItem

import java.util.concurrent.CancellationException

/**
 * Inserts [record], replacing any row with the same identity; storage failures are wrapped in
 * [UploaderStorageException].
 */
internal suspend fun SqlDelightUploaderStore.insertReplaceOnDatabaseThread(record: UploaderItem) {
    val op = UploaderStorageOperation.INSERT_REPLACE
    try {
        val key = record.uniqueKey
        // With no unique key nothing can be replaced, so a single insert runs without a
        // transaction.
        if (key == null) {
            insert(queries, record)
        } else {
            // Delete and insert share one transaction, so a failed insert rolls back the delete
            // and the old row survives.
            database.transaction {
                // Drop any identity match, whatever its state, before inserting.
                queries.deleteByIdentity(record.type, key)
                insert(queries, record)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: UploaderStorageException) {
        throw e
    } catch (e: Throwable) {
        throw UploaderStorageException(op, e)
    }
}
