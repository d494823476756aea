@file:JvmName("KmpToolkitUploaderDatabaseImplKt")

package io.github.tallara.kmptoolkit.uploader.sqldelight.db.kmptoolkituploadersqldelight

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import io.github.tallara.kmptoolkit.uploader.sqldelight.db.KmpToolkitUploaderDatabase
import kotlin.reflect.KClass

/**
 * Public accessors return the interface type, so callers outside this module never reference the
 * internal implementation.
 */
public val KClass<KmpToolkitUploaderDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = KmpToolkitUploaderDatabaseImpl.Schema

public fun KClass<KmpToolkitUploaderDatabase>.newInstance(driver: SqlDriver): KmpToolkitUploaderDatabase
    = KmpToolkitUploaderDatabaseImpl(driver)
