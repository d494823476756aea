package io.github.tallara.kmptoolkit.uploader.sqldelight

import io.github.tallara.kmptoolkit.uploader.UploaderItem

import java.util.concurrent.CancellationException

/**
 * Inserts [record] unless an active row with the same identity exists; returns whether it was inserted.
 * Storage failures are wrapped in [UploaderStorageException].
 */
internal suspend fun SqlDelightUploaderStore.insertKeepOnDatabaseThread(record: UploaderItem): Boolean {
    val op = UploaderStorageOperation.INSERT_KEEP
    return try {
        // The state read and the delete and insert run in one transaction, so they commit or roll
        // back together.
        database.transactionWithResult {
            val key = record.uniqueKey
            // Without a unique key there is no identity to match, so the record is always
            // inserted.
            if (key == null) {
                insert(queries, record)
                true
            } else {
                // A PENDING or IN_FLIGHT row with the same identity is kept; any other one is replaced.
                val state: String? = queries.selectStateByIdentity(record.type, key).executeAsOneOrNull()
                val hasActiveRow = state == "PENDING" || state == "IN_FLIGHT"
                if (hasActiveRow) {
                    false
                } else {
                    // A null state means no row has this identity; a row in any other state is
                    // deleted so only the new one remains.
                    if (state != null) {
                        queries.deleteByIdentity(record.type, key)
                    }
                    insert(queries, record)
                    true
                }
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
