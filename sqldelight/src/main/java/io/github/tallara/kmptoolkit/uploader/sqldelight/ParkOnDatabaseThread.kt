/*
 * Runs the park query for one item id with its last error, turning any non-cancellation failure
 * into an UploaderStorageException tagged PARK.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight

internal class ParkOnDatabaseThread(
    private val store: SqlDelightUploaderStore,
    private val lastError: String?,
    private val id: String,
) {
    suspend operator fun invoke(): Unit =
        mapFailures(UploaderStorageOperation.PARK) {
            store.queries.park(lastError, id)
        }
}
