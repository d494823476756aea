package io.github.tallara.kmptoolkit.uploader.sqldelight

/**
 * How the uploader persists its queue: either inside a database you already ship, or in
 * a standalone file owned entirely by the uploader. The storage API is the same either
 * way — only how the driver is opened differs.
 *
 * The driver belongs to the caller; this only tells you what to open it with.
 *
 * @property name The uploader database name. Pass a unique, non-blank identifier that
 * contains no path separator, space or null character, or `null` for the default.
 * Defaults to `null`, so the common case needs no argument.
 */
data class UploaderDatabaseConfig(
    val name: String? = null,
) {
    init {
        // Null selects the default, but an empty or whitespace-only name like "  " throws
        // IllegalArgumentException.
        require(name == null || name.isNotBlank()) {
            "name must be null or a non-blank identifier, was '$name'"
        }
        // The name becomes part of the database file name, so a slash, backslash, space or null
        // character could break the path or point outside its directory.
        require(name == null || name.none { it in FORBIDDEN_CHARACTERS }) {
            "name must not contain a path separator, a space, or a null character, was '$name'"
        }
    }

    private companion object {
        val FORBIDDEN_CHARACTERS = setOf('/', '\\', ' ', '\u0000')
    }
}

/**
 * The on-disk file name for the uploader's database with the given [name], following the
 * `<name>.kmptoolkit.<library>.db` convention.
 */
public fun uploaderDatabaseFileName(name: String): String =
    "$name.kmptoolkit.uploader.db"
