/*
 * Adapts one receiver check to the suspend () -> Unit shape, delegating on each invoke.
 */
package io.github.tallara.kmptoolkit.uploader.testing

/** Contract-assertion thunk for [UploaderStoreContract.insertKeepIsRefusedByPending]. */
internal class InsertKeepIsRefusedByPendingCheck internal constructor(
    private val receiver: UploaderStoreContract,
) : suspend () -> Unit {
    override suspend fun invoke() = receiver.insertKeepIsRefusedByPending()
}
