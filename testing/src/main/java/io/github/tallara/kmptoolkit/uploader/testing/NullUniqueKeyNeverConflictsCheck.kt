/*
 * Exposes one receiver check as a suspend function value; invoking it simply delegates.
 */
package io.github.tallara.kmptoolkit.uploader.testing

/** Contract-assertion thunk for [UploaderStoreContract.nullUniqueKeyNeverConflicts]. */
internal class NullUniqueKeyNeverConflictsCheck internal constructor(
    private val receiver: UploaderStoreContract,
) : suspend () -> Unit {
    override suspend fun invoke() = receiver.nullUniqueKeyNeverConflicts()
}
