package io.github.tallara.kmptoolkit.uploader.sqldelight

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.io.File
import java.util.Properties

import io.github.tallara.kmptoolkit.uploader.sqldelight.db.KmpToolkitUploaderDatabase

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
