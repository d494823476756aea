package io.github.tallara.kmptoolkit.uploader.sqldelight

/**
 * The on-disk file name for the uploader's database with the given [name], following the
 * `<name>.kmptoolkit.<library>.db` convention.
 */
public fun uploaderDatabaseFileName(name: String): String =
    "$name.kmptoolkit.uploader.db"
