/*
 * Pairs one SqlDelightUploaderStore with a TransactionRunner over the same driver, and closes them
 * together.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight

import app.cash.sqldelight.db.SqlDriver
import io.github.tallara.kmptoolkit.uploader.spi.TransactionRunner
import io.github.tallara.kmptoolkit.uploader.sqldelight.db.KmpToolkitUploaderDatabase
import kotlinx.coroutines.runBlocking

/**
 * The SQLDelight [UploaderStorage] over [driver]; closing it closes the driver only when it
 * [ownsDriver].
 */
internal class SqlDelightUploaderStorage(
    private val driver: SqlDriver,
    private val ownsDriver: Boolean,
) : UploaderStorage {

    override val store = SqlDelightUploaderStore(KmpToolkitUploaderDatabase(driver))

    /**
     * Runs the block in one database transaction that holds the database thread, so the store
     * calls inside it join the transaction; a throw rolls it back.
     */
    override val transactionRunner: TransactionRunner = object : TransactionRunner {
        override suspend fun <R> inTransaction(block: suspend () -> R): R = store.onDatabaseThread {
            mapFailures(UploaderStorageOperation.TRANSACTION) {
                // runBlocking keeps the block on the database thread for the whole transaction. A
                // store call inside the block would otherwise wait for this same busy single
                // thread and never start; onDatabaseThread sees it is already there and runs it in
                // place.
                store.database.transactionWithResult { runBlocking { block() } }
            }
        }
    }

    override fun close() {
        store.close()
        // The store closes first so its thread stops. A driver the caller passed in stays open,
        // which StorageTest relies on when it opens a second storage over the same driver.
        if (ownsDriver) driver.close()
    }
}
