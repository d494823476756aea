/*
 * The API callers use: enqueue payloads by type, watch the items of a type as they change, and
 * remove items by id, by tag or all at once.
 */
package io.github.tallara.kmptoolkit.uploader

import kotlinx.coroutines.flow.Flow

/**
 * The queue as its callers see it.
 */
public interface Uploader {

    /**
     * Stores [payload] for the handler of [type]. Returns whether it was stored: a
     * [ConflictPolicy.KEEP] enqueue is refused while an active item has the same type and
     * [uniqueKey]. Throws [IllegalArgumentException] when no handler serves [type].
     */
    public suspend fun <P : Any> enqueue(
        type: String,
        payload: P,
        uniqueKey: String? = null,
        tag: String? = null,
        conflictPolicy: ConflictPolicy = ConflictPolicy.KEEP,
    ): Boolean

    /** The items of [type], as they change. */
    public fun observe(type: String): Flow<List<UploaderItem>>

    /**
     * Removes the item with this id; the default engine deletes it through the store's deleteById.
     */
    public suspend fun cancel(id: String)

    /**
     * Removes every item with this tag; the default engine calls the store's deleteByTag.
     */
    public suspend fun cancelByTag(tag: String)

    /** Removes every item. */
    public suspend fun clear()
}
