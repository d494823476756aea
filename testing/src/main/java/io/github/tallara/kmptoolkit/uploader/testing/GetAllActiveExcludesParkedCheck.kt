/*
 * Turns one receiver check into a suspend function value.
 */
package io.github.tallara.kmptoolkit.uploader.testing

/** Contract-assertion thunk for [UploaderStoreContract.getAllActiveExcludesParked]. */
internal class GetAllActiveExcludesParkedCheck internal constructor(
    private val receiver: UploaderStoreContract,
) : suspend () -> Unit {
    /**
     * Each invoke reruns it on the same receiver.
     */
    override suspend fun invoke() = receiver.getAllActiveExcludesParked()
}
