package io.github.tallara.kmptoolkit.uploader.sqldelight

import java.util.concurrent.CancellationException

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

/**
 * Runs [block] and maps every throwable it raises to an [UploaderStorageException]
 * tagged with [operation], keeping the original as the cause.
 *
 * A [CancellationException] is rethrown untouched, and so is an
 * [UploaderStorageException], so a failure already classified by an inner [mapFailures]
 * is never wrapped a second time.
 */
internal inline fun <R> mapFailures(
    operation: UploaderStorageOperation,
    block: () -> R,
): R =
    try {
        block()
    } catch (cancellation: CancellationException) {
        // Cancellation keeps its own type so coroutine cancellation still propagates; wrapping it
        // would turn it into an ordinary storage failure.
        throw cancellation
    } catch (storageFailure: UploaderStorageException) {
        // Nested calls keep the innermost operation tag.
        throw storageFailure
    } catch (failure: Throwable) {
        throw UploaderStorageException(operation, failure)
    }
