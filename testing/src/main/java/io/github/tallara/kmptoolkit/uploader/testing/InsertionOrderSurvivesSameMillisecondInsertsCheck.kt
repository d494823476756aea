/*
 * Wraps one receiver check as a no-argument suspend function.
 */
package io.github.tallara.kmptoolkit.uploader.testing

/** Contract-assertion thunk for [UploaderStoreContract.insertionOrderSurvivesSameMillisecondInserts]. */
internal class InsertionOrderSurvivesSameMillisecondInsertsCheck internal constructor(
    private val receiver: UploaderStoreContract,
) : suspend () -> Unit {
    /**
     * The delegated call's result type must fit the Unit return of the overridden function type.
     */
    override suspend fun invoke() = receiver.insertionOrderSurvivesSameMillisecondInserts()
}
