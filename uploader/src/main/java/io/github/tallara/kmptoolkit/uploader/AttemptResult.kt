package io.github.tallara.kmptoolkit.uploader

/**
 * The outcome of a single upload attempt.
 */
public sealed interface AttemptResult {
    /** The upload succeeded. */
    data object Success : AttemptResult

    /** Transient failure; the item should be tried again. */
    data class Retry(val cause: Throwable? = null) : AttemptResult

    /** Permanent failure with a [reason]. */
    data class Drop(val reason: String) : AttemptResult

    /** The item is held back for the given [reason]. */
    data class Park(val reason: String) : AttemptResult

    /**
     * The work was handed off elsewhere for [leaseMillis] milliseconds, which must be positive.
     */
    data class Detached(val leaseMillis: Long) : AttemptResult {
        init {
            // Checked at construction: require throws IllegalArgumentException, so a Detached with
            // a zero or negative lease can never exist. Detached(0) throws.
            require(leaseMillis > 0) { "leaseMillis must be > 0, was $leaseMillis." }
        }
    }
}
