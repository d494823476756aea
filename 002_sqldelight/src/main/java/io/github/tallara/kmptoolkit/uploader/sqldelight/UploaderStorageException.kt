package io.github.tallara.kmptoolkit.uploader.sqldelight

/**
 * A storage failure raised by the SQLDelight-backed uploader storage.
 *
 * A raw SQL failure never escapes that storage: every operation is routed through
 * [mapFailures], which lets cancellation propagate untouched and wraps every other
 * failure in this type. The original throwable is kept as the [cause] for debugging.
 */
public class UploaderStorageException(
    /** The storage operation that failed. */
    public val operation: UploaderStorageOperation,
    override val cause: Throwable?,
) : RuntimeException("uploader storage operation $operation failed", cause)
