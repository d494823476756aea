/*
 * Captures a receiver so one of its checks can run later as a suspend lambda.
 */
package io.github.tallara.kmptoolkit.uploader.testing

/** Contract-assertion thunk for [UploaderStoreContract.insertedItemRoundTripsUnchanged]. */
internal class InsertedItemRoundTripsUnchangedCheck internal constructor(
    private val receiver: UploaderStoreContract,
) : suspend () -> Unit {
    override suspend fun invoke() = receiver.insertedItemRoundTripsUnchanged()
}
