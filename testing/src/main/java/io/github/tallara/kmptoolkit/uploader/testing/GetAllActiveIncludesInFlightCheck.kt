/*
 * Holds a receiver and exposes one of its checks through the suspend () -> Unit type.
 */
package io.github.tallara.kmptoolkit.uploader.testing

/** Contract-assertion thunk for [UploaderStoreContract.getAllActiveIncludesInFlight]. */
internal class GetAllActiveIncludesInFlightCheck internal constructor(
    private val receiver: UploaderStoreContract,
) : suspend () -> Unit {
    override suspend fun invoke() = receiver.getAllActiveIncludesInFlight()
}
