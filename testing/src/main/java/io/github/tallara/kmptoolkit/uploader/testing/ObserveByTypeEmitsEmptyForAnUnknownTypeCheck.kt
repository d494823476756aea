/*
 * Pairs a receiver with one of its checks, giving a suspend () -> Unit that delegates on each
 * call.
 */
package io.github.tallara.kmptoolkit.uploader.testing

/** Contract-assertion thunk for [UploaderStoreContract.observeByTypeEmitsEmptyForAnUnknownType]. */
internal class ObserveByTypeEmitsEmptyForAnUnknownTypeCheck internal constructor(
    private val receiver: UploaderStoreContract,
) : suspend () -> Unit {
    override suspend fun invoke() = receiver.observeByTypeEmitsEmptyForAnUnknownType()
}
