package io.github.tallara.kmptoolkit.uploader

import java.util.UUID

/**
 * One persisted item of the upload queue.
 */
public data class UploaderItem(
    val id: String,
    val type: String,
    /** The payload as the handler's [UploaderHandler.encodePayload] wrote it. */
    val payload: String,
    val schemaVersion: Int,
    val uniqueKey: String?,
    val orderingKey: String?,
    val tag: String?,
    val state: UploaderItemState,
    /** How many attempts have failed so far. */
    val attempts: Int,
    val nextRunAtEpochMillis: Long,
    val createdAtEpochMillis: Long,
    val lastError: String?,
    /** While [UploaderItemState.IN_FLIGHT], when the attempt's hold on the item runs out; else 0. */
    val leaseUntilEpochMillis: Long,
)

/**
 * The states of an [UploaderItem]; the names are the strings the store persists.
 */
public enum class UploaderItemState {
    /** Waiting for its next run. */
    PENDING,

    /** Held by an attempt until its lease runs out. */
    IN_FLIGHT,

    /** Dead-lettered: kept, not active, until settled. */
    PARKED,
}

/**
 * The default item-id source: a random UUID.
 */
public fun randomUploaderItemId(): String = UUID.randomUUID().toString()
