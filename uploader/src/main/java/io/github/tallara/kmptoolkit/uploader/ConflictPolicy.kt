package io.github.tallara.kmptoolkit.uploader

/**
 * How an enqueue treats an existing record that conflicts with the new one.
 */
public enum class ConflictPolicy {
    /** Keep the existing record; drop the new one. */
    KEEP,

    /** Replace the existing record with the new one. */
    REPLACE,
}
