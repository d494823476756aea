package io.github.tallara.kmptoolkit.uploader.sqldelight

import app.cash.sqldelight.Query

import io.github.tallara.kmptoolkit.uploader.sqldelight.db.Kmptoolkit_uploader_item

/**
 * Runs [query] once and returns all of its rows. The caller dispatches it onto the
 * database thread.
 */
internal class ObserveByTypeOnDatabaseThread(
    private val query: Query<Kmptoolkit_uploader_item>,
) {
    /**
     * Each call reads one snapshot of the rows and returns an empty list when none match; nothing
     * re-runs when the table later changes.
     */
    suspend operator fun invoke(): List<Kmptoolkit_uploader_item> =
        query.executeAsList()
}
