/*
 * Tests the SQLDelight storage layer without an engine. It covers storing, parking and deleting
 * over a caller's driver, a standalone file kept across reopening, and the operation carried by
 * each UploaderStorageException. It also covers transaction rollback, the lease check in
 * recordFailure and the name rules of UploaderDatabaseConfig.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.github.tallara.kmptoolkit.uploader.UploaderItem
import io.github.tallara.kmptoolkit.uploader.UploaderItemState
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StorageTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Every field holds a non-default value, so the round-trip equality checks cover each column.
     */
    private val item = UploaderItem(
        id = "a", type = "upload", payload = "photo", schemaVersion = 2, uniqueKey = "k", orderingKey = "album",
        tag = "t", state = UploaderItemState.PENDING, attempts = 0, nextRunAtEpochMillis = 10,
        createdAtEpochMillis = 10, lastError = null, leaseUntilEpochMillis = 0,
    )

    /**
     * Runs block synchronously and returns the thrown UploaderStorageException so its operation
     * can be checked.
     */
    private fun failure(block: suspend () -> Unit) =
        assertThrows(UploaderStorageException::class.java) { runBlocking { block() } }

    @Test
    fun storageOverTheCallersDriverStoresParksAndDeletes() = runBlocking<Unit> {
        // The caller creates the schema here. The failure test shows that a bare driver without it
        // makes queries fail.
        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { uploaderDatabaseSchema.create(it) }
        val storage = createUploaderStorage(driver)
        val store = storage.store
        assertTrue(store.insertKeep(item))
        assertEquals(item, store.getById("a"))

        store.park("a", "bad payload")
        assertEquals(UploaderItemState.PARKED to "bad payload", store.getById("a")!!.let { it.state to it.lastError })
        assertEquals(emptyList<UploaderItem>(), store.getAllActive())
        store.deleteById("a")
        assertNull(store.getById("a"))

        storage.close()
        // Closing a storage that does not own the driver leaves the driver usable. A new storage
        // over the same in-memory database accepts the insert again, since the row was deleted.
        assertTrue(createUploaderStorage(driver).store.insertKeep(item))
    }

    @Test
    fun standaloneFileKeepsItemsAcrossReopening() = runBlocking<Unit> {
        val config = UploaderDatabaseConfig(name = "photos")
        openStandaloneUploaderStorage(folder.root, config).use { it.store.insertKeep(item) }
        // The file name is the config name followed by ".kmptoolkit.uploader.db".
        assertTrue(File(folder.root, "photos.kmptoolkit.uploader.db").isFile)
        openStandaloneUploaderStorage(folder.root, config).use { assertEquals(item, it.store.getById("a")) }
    }

    @Test
    fun failuresComeOutAsStorageExceptionsWithTheirOperation() {
        val missing = File(folder.root, "missing")
        // Opening under a directory that does not exist fails as OPEN. Over a driver with no
        // schema, each query fails under its own operation.
        assertEquals(UploaderStorageOperation.OPEN, failure { openStandaloneUploaderStorage(missing) }.operation)

        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
        val store = createUploaderStorage(driver).store
        assertEquals(UploaderStorageOperation.GET_ALL_ACTIVE, failure { store.getAllActive() }.operation)
        assertEquals(UploaderStorageOperation.PARK, failure { store.park("a", null) }.operation)
    }

    @Test
    fun throwingTransactionRollsBackItsWrites() = runBlocking<Unit> {
        val storage = inMemoryStorage()
        val thrown = failure {
            storage.transactionRunner.inTransaction {
                storage.store.insertKeep(item)
                // The insert ran inside the transaction, so the thrown error rolls it back. The
                // failure surfaces as a storage exception tagged TRANSACTION.
                error("abort")
            }
        }
        assertEquals(UploaderStorageOperation.TRANSACTION, thrown.operation)
        assertNull(storage.store.getById("a"))
    }

    @Test
    fun recordFailureWithAStaleLeaseChangesNothing() = runBlocking<Unit> {
        val store = inMemoryStorage().store
        store.insertKeep(item)
        store.markInFlight("a", 5_000)

        // The stored lease is 5 000, so 4 000 is stale. The later matching call leaves the row
        // PENDING with the item's original lease of 0.
        assertFalse(store.recordFailure("a", 1, 20, "late", expectedLeaseUntilEpochMillis = 4_000))
        assertEquals(item.copy(state = UploaderItemState.IN_FLIGHT, leaseUntilEpochMillis = 5_000), store.getById("a"))
        assertTrue(store.recordFailure("a", 1, 20, "timeout", expectedLeaseUntilEpochMillis = 5_000))
        assertEquals(
            item.copy(attempts = 1, nextRunAtEpochMillis = 20, lastError = "timeout"),
            store.getById("a"),
        )
    }

    @Test
    fun databaseConfigRefusesBlankNamesAndPathSeparators() {
        listOf(" ", "", "a/b", "a\\b").forEach { name ->
            assertThrows(IllegalArgumentException::class.java) { UploaderDatabaseConfig(name) }
        }
    }
}
