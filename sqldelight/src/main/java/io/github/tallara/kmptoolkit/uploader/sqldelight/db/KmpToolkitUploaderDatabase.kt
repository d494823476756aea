/*
 * Declares the database entry point. Callers pass an SqlDriver to the companion's invoke to get an
 * instance whose queries share that driver, and use Schema to create its tables.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import io.github.tallara.kmptoolkit.uploader.sqldelight.db.kmptoolkituploadersqldelight.newInstance
import io.github.tallara.kmptoolkit.uploader.sqldelight.db.kmptoolkituploadersqldelight.schema

interface KmpToolkitUploaderDatabase : Transacter {
  val uploaderItemQueries: UploaderItemQueries

  companion object {
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = KmpToolkitUploaderDatabase::class.schema

    /**
     * Delegates to the newInstance extension, so each call builds a fresh implementation over the
     * given driver.
     */
    operator fun invoke(driver: SqlDriver): KmpToolkitUploaderDatabase =
        KmpToolkitUploaderDatabase::class.newInstance(driver)
  }
}
