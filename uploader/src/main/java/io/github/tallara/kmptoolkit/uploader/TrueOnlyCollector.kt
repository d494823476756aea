package io.github.tallara.kmptoolkit.uploader

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only `true` emissions to the wrapped [downstream].
 */
public class TrueOnlyCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // False values are dropped here, so downstream only ever receives true.
        if (value) {
            downstream.emit(value)
        }
    }
}
