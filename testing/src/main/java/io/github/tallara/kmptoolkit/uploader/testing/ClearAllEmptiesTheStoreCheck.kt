/*
 * Wraps one receiver check as a no-argument suspend function that can be stored and run later.
 */
package io.github.tallara.kmptoolkit.uploader.testing

/** Contract-assertion thunk for [UploaderStoreContract.clearAllEmptiesTheStore]. */
internal class ClearAllEmptiesTheStoreCheck internal constructor(
    private val receiver: UploaderStoreContract,
) : suspend () -> Unit {
    override suspend fun invoke() = receiver.clearAllEmptiesTheStore()
}
