package io.github.tallara.kmptoolkit.uploader.sqldelight

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.github.tallara.kmptoolkit.uploader.spi.TransactionRunner
import io.github.tallara.kmptoolkit.uploader.spi.UploaderStore
import io.github.tallara.kmptoolkit.uploader.sqldelight.db.KmpToolkitUploaderDatabase
import java.io.File
import java.util.Properties

/**
 * The persistence contract the uploader queue is built on — the [store] and the
 * [transactionRunner] that close over the same driver — plus its lifecycle.
 *
 * The driver belongs to the caller: the app opens it, then hands an open driver in here
 * via [createUploaderStorage].
 *
 * Opening a second storage over the same uploader file is unsafe: two drivers race on
 * that file and the on-disk schema can diverge.
 *
 * `close()` closes the driver only when the storage owns it. Close the uploader that uses
 * this storage first, so no work is still running against it.
 */

public interface UploaderStorage : AutoCloseable {

    /**
     * This shares its driver with transactionRunner.
     */
    public val store: UploaderStore

    public val transactionRunner: TransactionRunner

    /**
     * The driver is closed only when the storage owns it, as with standaloneStorage; one from
     * createUploaderStorage leaves it open.
     */
    override fun close()
}

/**
 * The uploader queue database's schema bundle — for harnesses that wire their own
 * [SqlDriver].
 */
public val uploaderDatabaseSchema: SqlSchema<QueryResult.Value<Unit>>
    get() = KmpToolkitUploaderDatabase.Schema

/**
 * Wraps [driver] in the default SQLDelight storage implementation. The caller keeps
 * owning the driver: closing the storage does not close it.
 */
public fun createUploaderStorage(driver: SqlDriver): UploaderStorage =
    SqlDelightUploaderStorage(driver, ownsDriver = false)

/**
 * Wraps [driver] in a storage that owns it, so closing the storage also closes the driver.
 */
internal fun standaloneStorage(driver: SqlDriver): UploaderStorage =
    SqlDelightUploaderStorage(driver, ownsDriver = true)

/** The database name a standalone file gets when its [UploaderDatabaseConfig.name] is `null`. */
private const val DEFAULT_UPLOADER_DATABASE_NAME = "default"

/**
 * Opens the uploader's own SQLite file in [directory], named by [uploaderDatabaseFileName], and
 * creates its schema when the file is new. Closing the storage closes the file. A failure to
 * open it is an [UploaderStorageException] with [UploaderStorageOperation.OPEN].
 */
public fun openStandaloneUploaderStorage(
    directory: File,
    config: UploaderDatabaseConfig = UploaderDatabaseConfig(),
): UploaderStorage {
    val file = File(directory, uploaderDatabaseFileName(config.name ?: DEFAULT_UPLOADER_DATABASE_NAME))
    // The driver reads the file's user_version and creates the schema when it is 0.
    val driver = mapFailures(UploaderStorageOperation.OPEN) {
        JdbcSqliteDriver("jdbc:sqlite:${file.path}", Properties(), uploaderDatabaseSchema).also(::forceOpen)
    }
    return standaloneStorage(driver)
}

/**
 * Runs a trivial query on [driver] so that it opens its connection now rather than on
 * the first real query.
 */
internal fun forceOpen(driver: SqlDriver) {
    // Reading user_version touches no table, so it works before any schema exists. Reading .value
    // forces the query to run, so a failure to open the connection surfaces here rather than on
    // the first real query.
    driver.executeQuery(
        identifier = null,
        sql = "PRAGMA user_version",
        mapper = { QueryResult.Value(Unit) },
        parameters = 0,
    ).value
}
