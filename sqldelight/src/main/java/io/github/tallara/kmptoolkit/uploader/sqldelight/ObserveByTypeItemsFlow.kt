/*
 * Adapts a flow of database row lists into a flow of UploaderItem lists by converting each row
 * through the store's toUploaderItem; each collect runs its own upstream collection, with no
 * buffering.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight

import io.github.tallara.kmptoolkit.uploader.UploaderItem
import io.github.tallara.kmptoolkit.uploader.sqldelight.db.Kmptoolkit_uploader_item
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveByTypeItemsFlow(
    private val upstream: Flow<List<Kmptoolkit_uploader_item>>,
    private val store: SqlDelightUploaderStore,
) : Flow<List<UploaderItem>> {

    override suspend fun collect(collector: FlowCollector<List<UploaderItem>>) {
        upstream.collect { rows ->
            collector.emit(rows.map { row -> store.toUploaderItem(row) })
        }
    }
}
