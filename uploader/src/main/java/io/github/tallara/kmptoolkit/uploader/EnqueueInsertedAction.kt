package io.github.tallara.kmptoolkit.uploader

/**
 * Stores [record] through the engine's store according to [conflictPolicy].
 */
internal class EnqueueInsertedAction(
    /** The policy of the enqueue call that inserts [record]. */
    private val conflictPolicy: ConflictPolicy,
    private val engine: DefaultUploaderEngine,
    private val record: UploaderItem,
) {
    /**
     * @return the store's answer for [ConflictPolicy.KEEP]; always `true` for
     * [ConflictPolicy.REPLACE].
     */
    suspend operator fun invoke(): Boolean =
        when (conflictPolicy) {
            ConflictPolicy.KEEP -> engine.store.insertKeep(record)
            ConflictPolicy.REPLACE -> {
                engine.store.insertReplace(record)
                // The result of insertReplace is not used, so a replacing enqueue always reports
                // true. Only KEEP can yield false.
                true
            }
        }
}
