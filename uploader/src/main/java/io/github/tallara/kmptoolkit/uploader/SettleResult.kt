package io.github.tallara.kmptoolkit.uploader

/**
 * How [UploaderEngine.settle] settles a parked item.
 */
public sealed interface SettleResult {
    /** Put the item back in the queue, due now. */
    data object Retry : SettleResult

    /** Delete the item for the given [reason]. */
    data class Drop(val reason: String) : SettleResult
}
