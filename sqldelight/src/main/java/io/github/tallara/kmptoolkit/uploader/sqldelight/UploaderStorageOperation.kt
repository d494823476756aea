package io.github.tallara.kmptoolkit.uploader.sqldelight

/**
 * The storage call that failed. Stable to match on; see [UploaderStorageException].
 */
public enum class UploaderStorageOperation {
    /**
     * Callers match on these names, so renaming or removing one breaks them.
     */
    INSERT_KEEP,
    INSERT_REPLACE,
    GET_ALL_ACTIVE,
    GET_BY_ID,
    RECORD_FAILURE,
    MARK_IN_FLIGHT,
    PARK,
    DELETE_BY_ID,
    DELETE_BY_TAG,
    OBSERVE_BY_TYPE,
    CLEAR_ALL,
    TRANSACTION,
    OPEN,
}
