package io.github.tallara.kmptoolkit.uploader

/**
 * Handler for one item type; each carries its own codec, ordering metadata, and policies.
 */
public interface UploaderHandler<P : Any> {

    /**
     * Stable string identity of items this handler serves.
     */
    public val type: String

    /**
     * Codec version of the persisted payload.
     */
    public val schemaVersion: Int
        get() = 1

    /**
     * Retry/backoff contract applied on transient failure.
     */
    public val retryPolicy: RetryPolicy
        get() = ExponentialBackoffRetryPolicy()

    /**
     * Keys of the constraints the items of this handler depend on.
     */
    public val constraintKeys: Set<String>
        get() = emptySet()

    /**
     * Encodes the typed payload to a string for persistence.
     */
    public fun encodePayload(payload: P): String

    /**
     * Decodes the stored string back into the typed payload.
     */
    public fun decodePayload(raw: String): P

    /**
     * Optional ordering key for [payload]; `null` by default.
     */
    public fun orderingKey(payload: P): String? = null

    /**
     * Runs one attempt with the decoded payload and reports its [AttemptResult].
     */
    public suspend fun execute(context: AttemptContext, payload: P): AttemptResult
}
