/*
 * Turns a flow of SQLDelight queries into a flow of row lists by running each emitted query
 * through the store's onDatabaseThread and emitting the rows it returns.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight

import app.cash.sqldelight.Query
import io.github.tallara.kmptoolkit.uploader.sqldelight.db.Kmptoolkit_uploader_item
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveByTypeMapFlow(
    private val upstream: Flow<Query<Kmptoolkit_uploader_item>>,
    private val store: SqlDelightUploaderStore,
) : Flow<List<Kmptoolkit_uploader_item>> {

    override suspend fun collect(collector: FlowCollector<List<Kmptoolkit_uploader_item>>) {
        // Queries are handled one at a time, and each upstream emission waits until its rows have
        // been emitted downstream.
        upstream.collect { query ->
            // Each re-query runs on the database thread.
            val rows = store.onDatabaseThread { ObserveByTypeOnDatabaseThread(query)() }
            collector.emit(rows)
        }
    }
}
