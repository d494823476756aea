/*
 * Runs the shared UploaderStoreContract against the SQLDelight store. It also checks that the
 * contract can fail: a delegating store whose clearAll does nothing must raise
 * UploaderStoreContractViolation.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight

import io.github.tallara.kmptoolkit.uploader.spi.UploaderStore
import io.github.tallara.kmptoolkit.uploader.testing.UploaderStoreContract
import io.github.tallara.kmptoolkit.uploader.testing.UploaderStoreContractViolation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertThrows
import org.junit.Test

class ContractTest {
    @Test
    fun sqlDelightStorePassesTheContract() = runBlocking {
        UploaderStoreContract { inMemoryStorage().store }.runAll()
    }

    @Test
    fun storeThatBreaksARuleIsAViolation() {
        val forgetful = UploaderStoreContract {
            // Each factory call opens its own in-memory database, so rows never carry over between
            // calls.
            object : UploaderStore by inMemoryStorage().store {
                override suspend fun clearAll() {}
            }
        }
        assertThrows(UploaderStoreContractViolation::class.java) { runBlocking { forgetful.runAll() } }
    }
}
