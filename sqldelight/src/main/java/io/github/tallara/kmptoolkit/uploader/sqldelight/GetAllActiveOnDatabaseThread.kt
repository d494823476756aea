/*
 * Reads all active uploader rows and maps each one to an UploaderItem, tagging failures as
 * GET_ALL_ACTIVE.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight

import io.github.tallara.kmptoolkit.uploader.UploaderItem

import java.util.concurrent.CancellationException

/**
 * Returns all active rows as [UploaderItem]s; storage failures are wrapped in [UploaderStorageException].
 */
internal suspend fun SqlDelightUploaderStore.getAllActiveOnDatabaseThread(): List<UploaderItem> {
    val op = UploaderStorageOperation.GET_ALL_ACTIVE
    try {
        // executeAsList reads every matching row before mapping, so having no active rows yields
        // an empty list rather than null.
        return queries.selectAllActive().executeAsList().map { it.toUploaderItem() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: UploaderStorageException) {
        throw e
    } catch (e: Throwable) {
        throw UploaderStorageException(op, e)
    }
}
