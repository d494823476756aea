/*
 * Supplies the concrete database and its schema. The implementation wraps an SqlDriver for
 * transactions and query access, while Schema creates the one table and its four indexes in a
 * single create pass. The two KClass extensions at the end are what the interface's companion
 * calls, linking its Schema and invoke to this class.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight.db.kmptoolkituploadersqldelight

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import io.github.tallara.kmptoolkit.uploader.sqldelight.db.KmpToolkitUploaderDatabase
import io.github.tallara.kmptoolkit.uploader.sqldelight.db.UploaderItemQueries
import kotlin.reflect.KClass

internal class KmpToolkitUploaderDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), KmpToolkitUploaderDatabase {
  /**
   * Built once per database instance, on the same driver that TransacterImpl uses.
   */
  override val uploaderItemQueries: UploaderItemQueries = UploaderItemQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // trimMargin strips each line up to its pipe, and the final 0 means the statement has no
      // bound parameters.
      driver.execute(null, """
          |CREATE TABLE kmptoolkit_uploader_item (
          |    sequence        INTEGER PRIMARY KEY AUTOINCREMENT,
          |    id              TEXT    NOT NULL UNIQUE,
          |    type            TEXT    NOT NULL,
          |    payload         TEXT    NOT NULL,
          |    schema_version  INTEGER NOT NULL,
          |    unique_key      TEXT,
          |    ordering_key    TEXT,
          |    tag             TEXT,
          |    state           TEXT    NOT NULL,
          |    attempts        INTEGER NOT NULL,
          |    next_run_at     INTEGER NOT NULL,
          |    created_at      INTEGER NOT NULL,
          |    last_error      TEXT,
          |    lease_until     INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Rows with a null unique_key are left out of this index, so only non-null (type,
      // unique_key) pairs must be distinct. A second row with type a and key k fails, while
      // repeated rows with a null key succeed.
      driver.execute(null, """
          |CREATE UNIQUE INDEX kmptoolkit_uploader_item_identity
          |    ON kmptoolkit_uploader_item(type, unique_key)
          |    WHERE unique_key IS NOT NULL
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX kmptoolkit_uploader_item_state
          |    ON kmptoolkit_uploader_item(state, sequence)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX kmptoolkit_uploader_item_type
          |    ON kmptoolkit_uploader_item(type, sequence)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX kmptoolkit_uploader_item_tag
          |    ON kmptoolkit_uploader_item(tag)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Runs no statements and invokes none of the callbacks.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

public val KClass<KmpToolkitUploaderDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = KmpToolkitUploaderDatabaseImpl.Schema

/**
 * Each call returns a new instance.
 */
public fun KClass<KmpToolkitUploaderDatabase>.newInstance(driver: SqlDriver): KmpToolkitUploaderDatabase
    = KmpToolkitUploaderDatabaseImpl(driver)
