package io.github.tallara.kmptoolkit.uploader

/**
 * Describes the item and attempt currently being uploaded.
 */
public data class AttemptContext(
    /** The row id of the item being uploaded. */
    val id: String,
    /** How many attempts have already been made before this one. */
    val attempts: Int,
    /** The unique key, if any. */
    val uniqueKey: String?,
    /** The ordering key, if any. */
    val orderingKey: String?,
    /** `true` if this attempt resumes a previously detached one. */
    val wasDetached: Boolean = false,
)
