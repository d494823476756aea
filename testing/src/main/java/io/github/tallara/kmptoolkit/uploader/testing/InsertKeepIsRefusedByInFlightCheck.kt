/*
 * Lets one receiver check travel as a plain suspend function value.
 */
package io.github.tallara.kmptoolkit.uploader.testing

/** Contract-assertion thunk for [UploaderStoreContract.insertKeepIsRefusedByInFlight]. */
internal class InsertKeepIsRefusedByInFlightCheck internal constructor(
    private val receiver: UploaderStoreContract,
) : suspend () -> Unit {
    /**
     * Suspends whenever the delegated check suspends.
     */
    override suspend fun invoke() = receiver.insertKeepIsRefusedByInFlight()
}
