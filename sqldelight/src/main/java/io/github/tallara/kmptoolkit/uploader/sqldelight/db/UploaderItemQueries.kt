/*
 * Wraps a SqlDriver with typed reads and writes on the kmptoolkit_uploader_item table, whose rows
 * are queued upload items with a state, attempt count, next run time and lease. Reads return Query
 * objects: the inner query classes and the Query factory run SQL on the driver, map each cursor
 * row through a caller mapper or into Kmptoolkit_uploader_item, and attach listeners to the table
 * name. Every write runs one statement and then calls notifyQueries with that same table name, so
 * listening queries know to re-run. Items move between PENDING, IN_FLIGHT and PARKED through
 * markInFlight, recordFailure and park.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Transactions come from TransacterImpl over the same driver, so several of these writes can be
 * grouped by the caller.
 */
public class UploaderItemQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads the state of the first row matching type and uniqueKey; the column is non-null, so the
   * mapper asserts it with !!.
   */
  public fun selectStateByIdentity(type: String, uniqueKey: String?): Query<String> = SelectStateByIdentityQuery(type, uniqueKey) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns PENDING and IN_FLIGHT rows oldest sequence first; PARKED rows and any other state are
   * left out. Columns 5, 6, 7 and 12 (unique_key, ordering_key, tag, last_error) are nullable and
   * passed through as read, while every other column is asserted non-null and would throw if the
   * row held NULL there.
   */
  public fun <T : Any> selectAllActive(mapper: (
    sequence: Long,
    id: String,
    type: String,
    payload: String,
    schema_version: Long,
    unique_key: String?,
    ordering_key: String?,
    tag: String?,
    state: String,
    attempts: Long,
    next_run_at: Long,
    created_at: Long,
    last_error: String?,
    lease_until: Long,
  ) -> T): Query<T> = Query(346087461, arrayOf("kmptoolkit_uploader_item"), driver, "UploaderItem.sq", "selectAllActive", """
      |SELECT kmptoolkit_uploader_item.sequence, kmptoolkit_uploader_item.id, kmptoolkit_uploader_item.type, kmptoolkit_uploader_item.payload, kmptoolkit_uploader_item.schema_version, kmptoolkit_uploader_item.unique_key, kmptoolkit_uploader_item.ordering_key, kmptoolkit_uploader_item.tag, kmptoolkit_uploader_item.state, kmptoolkit_uploader_item.attempts, kmptoolkit_uploader_item.next_run_at, kmptoolkit_uploader_item.created_at, kmptoolkit_uploader_item.last_error, kmptoolkit_uploader_item.lease_until FROM kmptoolkit_uploader_item
      |WHERE state IN ('PENDING', 'IN_FLIGHT')
      |ORDER BY sequence ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getLong(13)!!
    )
  }

  /**
   * Builds the row type directly from the fourteen columns in select order, so the field order
   * must match the SELECT list.
   */
  public fun selectAllActive(): Query<Kmptoolkit_uploader_item> = selectAllActive { sequence, id, type, payload, schema_version, unique_key, ordering_key, tag, state, attempts, next_run_at, created_at, last_error, lease_until ->
    Kmptoolkit_uploader_item(
      sequence,
      id,
      type,
      payload,
      schema_version,
      unique_key,
      ordering_key,
      tag,
      state,
      attempts,
      next_run_at,
      created_at,
      last_error,
      lease_until
    )
  }

  /**
   * Runs the same column mapping as selectAllActive but for rows whose id equals the argument,
   * with no ordering clause.
   */
  public fun <T : Any> selectById(id: String, mapper: (
    sequence: Long,
    id: String,
    type: String,
    payload: String,
    schema_version: Long,
    unique_key: String?,
    ordering_key: String?,
    tag: String?,
    state: String,
    attempts: Long,
    next_run_at: Long,
    created_at: Long,
    last_error: String?,
    lease_until: Long,
  ) -> T): Query<T> = SelectByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getLong(13)!!
    )
  }

  /**
   * The lambda names its second argument id_ so it does not hide the method's own id parameter.
   */
  public fun selectById(id: String): Query<Kmptoolkit_uploader_item> = selectById(id) { sequence, id_, type, payload, schema_version, unique_key, ordering_key, tag, state, attempts, next_run_at, created_at, last_error, lease_until ->
    Kmptoolkit_uploader_item(
      sequence,
      id_,
      type,
      payload,
      schema_version,
      unique_key,
      ordering_key,
      tag,
      state,
      attempts,
      next_run_at,
      created_at,
      last_error,
      lease_until
    )
  }

  /**
   * Rows of one type in any state, ordered by sequence; the mapping matches selectAllActive.
   */
  public fun <T : Any> selectByType(type: String, mapper: (
    sequence: Long,
    id: String,
    type: String,
    payload: String,
    schema_version: Long,
    unique_key: String?,
    ordering_key: String?,
    tag: String?,
    state: String,
    attempts: Long,
    next_run_at: Long,
    created_at: Long,
    last_error: String?,
    lease_until: Long,
  ) -> T): Query<T> = SelectByTypeQuery(type) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12),
      cursor.getLong(13)!!
    )
  }

  /**
   * The lambda names its third argument type_ so it does not hide the method's type parameter.
   */
  public fun selectByType(type: String): Query<Kmptoolkit_uploader_item> = selectByType(type) { sequence, id, type_, payload, schema_version, unique_key, ordering_key, tag, state, attempts, next_run_at, created_at, last_error, lease_until ->
    Kmptoolkit_uploader_item(
      sequence,
      id,
      type_,
      payload,
      schema_version,
      unique_key,
      ordering_key,
      tag,
      state,
      attempts,
      next_run_at,
      created_at,
      last_error,
      lease_until
    )
  }

  /**
   * The sequence column is not in the insert list, so its value comes from the table, and it
   * orders the rows the select methods return.
   */
  public fun insert(
    id: String,
    type: String,
    payload: String,
    schemaVersion: Long,
    uniqueKey: String?,
    orderingKey: String?,
    tag: String?,
    state: String,
    attempts: Long,
    nextRunAt: Long,
    createdAt: Long,
    lastError: String?,
    leaseUntil: Long,
  ): QueryResult<Long> {
    // The trailing 13 is the number of placeholders, and the bind indices below count from 0, so
    // index 12 is the thirteenth value.
    val result = driver.execute(-1160030273, """
        |INSERT INTO kmptoolkit_uploader_item(
        |    id, type, payload, schema_version, unique_key, ordering_key, tag,
        |    state, attempts, next_run_at, created_at, last_error, lease_until
        |)
        |VALUES (?, ?, ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
          // Binds follow the column list order exactly; swapping two lines would store values in
          // the wrong columns without any error.
          bindString(0, id)
          bindString(1, type)
          bindString(2, payload)
          bindLong(3, schemaVersion)
          bindString(4, uniqueKey)
          bindString(5, orderingKey)
          bindString(6, tag)
          bindString(7, state)
          bindLong(8, attempts)
          bindLong(9, nextRunAt)
          bindLong(10, createdAt)
          bindString(11, lastError)
          bindLong(12, leaseUntil)
        }
    // Listeners registered on this table name by the query classes are told to refresh after the
    // insert.
    notifyQueries(-1160030273) { emit ->
      emit("kmptoolkit_uploader_item")
    }
    return result
  }

  /**
   * Removes every row with this type and unique key, not just one.
   */
  public fun deleteByIdentity(type: String, uniqueKey: String?): QueryResult<Long> {
    // A null key needs "IS" so that rows with a NULL unique_key match
    val result = driver.execute(null, """DELETE FROM kmptoolkit_uploader_item WHERE type = ? AND unique_key ${ if (uniqueKey == null) "IS" else "=" } ?""",
        2) {
          // The same bindString call binds a null key, which pairs with IS to match NULL columns.
          bindString(0, type)
          bindString(1, uniqueKey)
        }
    // The driver call passes null as its identifier because the SQL text changes with the null
    // check, so no single cached statement fits both forms.
    notifyQueries(-1746753594) { emit ->
      emit("kmptoolkit_uploader_item")
    }
    return result
  }

  /**
   * Returns the item to PENDING with a new attempt count, retry time and error, and clears its
   * lease to 0. A null expectedLease updates the row unconditionally; otherwise the row changes
   * only if lease_until still equals it.
   */
  public fun recordFailure(
    attempts: Long,
    nextRunAt: Long,
    lastError: String?,
    id: String,
    expectedLease: Long?,
  ): QueryResult<Long> {
    // Worked case: with expectedLease 5000, a row whose lease_until is 5000 is updated, while one
    // re-leased to 9000 is left alone.
    val result = driver.execute(null, """
        |UPDATE kmptoolkit_uploader_item
        |SET state = 'PENDING',
        |    attempts = ?,
        |    next_run_at = ?,
        |    last_error = ?,
        |    lease_until = 0
        |WHERE id = ? AND (? IS NULL OR lease_until ${ if (expectedLease == null) "IS" else "=" } ?)
        """.trimMargin(), 6) {
          // The count of 6 covers four SET and id values plus expectedLease bound twice, once for
          // the IS NULL test and once for the comparison.
          bindLong(0, attempts)
          bindLong(1, nextRunAt)
          bindString(2, lastError)
          bindString(3, id)
          // When expectedLease is null, "? IS NULL" is true, so the lease comparison after OR does
          // not limit the update.
          bindLong(4, expectedLease)
          bindLong(5, expectedLease)
        }
    notifyQueries(1851189299) { emit ->
      emit("kmptoolkit_uploader_item")
    }
    return result
  }

  /**
   * Sets IN_FLIGHT and the lease end for one id without checking the current state, so the caller
   * decides which items may be leased.
   */
  public fun markInFlight(leaseUntil: Long, id: String): QueryResult<Long> {
    val result = driver.execute(1377817704, """
        |UPDATE kmptoolkit_uploader_item
        |SET state = 'IN_FLIGHT', lease_until = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindLong(0, leaseUntil)
          bindString(1, id)
        }
    notifyQueries(1377817704) { emit ->
      emit("kmptoolkit_uploader_item")
    }
    return result
  }

  /**
   * PARKED rows drop out of selectAllActive, and lease_until is reset to 0 like in recordFailure.
   */
  public fun park(lastError: String?, id: String): QueryResult<Long> {
    val result = driver.execute(-550731152, """
        |UPDATE kmptoolkit_uploader_item
        |SET state = 'PARKED', last_error = ?, lease_until = 0
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindString(0, lastError)
          bindString(1, id)
        }
    notifyQueries(-550731152) { emit ->
      emit("kmptoolkit_uploader_item")
    }
    return result
  }

  /**
   * Deletes at most the rows whose id equals the argument.
   */
  public fun deleteById(id: String): QueryResult<Long> {
    val result = driver.execute(-644732381, """DELETE FROM kmptoolkit_uploader_item WHERE id = ?""", 1) {
          bindString(0, id)
        }
    notifyQueries(-644732381) { emit ->
      emit("kmptoolkit_uploader_item")
    }
    return result
  }

  /**
   * A null tag deletes every untagged row, because IS matches NULL where = would match nothing.
   */
  public fun deleteByTag(tag: String?): QueryResult<Long> {
    val result = driver.execute(null, """DELETE FROM kmptoolkit_uploader_item WHERE tag ${ if (tag == null) "IS"
        else "=" } ?""", 1) {
          bindString(0, tag)
        }
    notifyQueries(1488143250) { emit ->
      emit("kmptoolkit_uploader_item")
    }
    return result
  }

  /**
   * Clears the whole table with no bound values, hence the count of 0.
   */
  public fun deleteAll(): QueryResult<Long> {
    val result = driver.execute(-1129177808, """DELETE FROM kmptoolkit_uploader_item""", 0)
    notifyQueries(-1129177808) { emit ->
      emit("kmptoolkit_uploader_item")
    }
    return result
  }

  /**
   * Carries the type and key so execute can pick IS or = on each run from the current uniqueKey.
   */
  private inner class SelectStateByIdentityQuery<out T : Any>(
    public val type: String,
    public val uniqueKey: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribing on the table name means any write in this class that notifies that name reaches
     * this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("kmptoolkit_uploader_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("kmptoolkit_uploader_item", listener = listener)
    }

    /**
     * LIMIT 1 keeps only one row when several share the identity, and the query identifier is null
     * because the SQL text varies.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT state FROM kmptoolkit_uploader_item
    |WHERE type = ? AND unique_key ${ if (uniqueKey == null) "IS" else "=" } ?
    |LIMIT 1
    """.trimMargin(), mapper, 2) {
      bindString(0, type)
      bindString(1, uniqueKey)
    }

    /**
     * Gives a readable label for logs and debugging in place of the default object text.
     */
    override fun toString(): String = "UploaderItem.sq:selectStateByIdentity"
  }

  /**
   * Holds the id bound on each execution; the SQL is fixed, so a numeric identifier can be used.
   */
  private inner class SelectByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("kmptoolkit_uploader_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("kmptoolkit_uploader_item", listener = listener)
    }

    /**
     * Lists the same fourteen columns in the same order as selectAllActive, which the shared index
     * mapping relies on.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(229689588, """SELECT kmptoolkit_uploader_item.sequence, kmptoolkit_uploader_item.id, kmptoolkit_uploader_item.type, kmptoolkit_uploader_item.payload, kmptoolkit_uploader_item.schema_version, kmptoolkit_uploader_item.unique_key, kmptoolkit_uploader_item.ordering_key, kmptoolkit_uploader_item.tag, kmptoolkit_uploader_item.state, kmptoolkit_uploader_item.attempts, kmptoolkit_uploader_item.next_run_at, kmptoolkit_uploader_item.created_at, kmptoolkit_uploader_item.last_error, kmptoolkit_uploader_item.lease_until FROM kmptoolkit_uploader_item WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "UploaderItem.sq:selectById"
  }

  /**
   * Re-runs for the stored type whenever the table is notified.
   */
  private inner class SelectByTypeQuery<out T : Any>(
    public val type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("kmptoolkit_uploader_item", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("kmptoolkit_uploader_item", listener = listener)
    }

    /**
     * Sorting by sequence gives rows of one type in insertion order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1688713427, """SELECT kmptoolkit_uploader_item.sequence, kmptoolkit_uploader_item.id, kmptoolkit_uploader_item.type, kmptoolkit_uploader_item.payload, kmptoolkit_uploader_item.schema_version, kmptoolkit_uploader_item.unique_key, kmptoolkit_uploader_item.ordering_key, kmptoolkit_uploader_item.tag, kmptoolkit_uploader_item.state, kmptoolkit_uploader_item.attempts, kmptoolkit_uploader_item.next_run_at, kmptoolkit_uploader_item.created_at, kmptoolkit_uploader_item.last_error, kmptoolkit_uploader_item.lease_until FROM kmptoolkit_uploader_item WHERE type = ? ORDER BY sequence ASC""",
        mapper, 1) {
      bindString(0, type)
    }

    override fun toString(): String = "UploaderItem.sq:selectByType"
  }
}
