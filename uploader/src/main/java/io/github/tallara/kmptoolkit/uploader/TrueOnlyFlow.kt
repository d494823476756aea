/*
 * Filters a Boolean flow to its true values by wrapping each collector in a TrueOnlyCollector,
 * which drops false emissions.
 */
package io.github.tallara.kmptoolkit.uploader

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits only the `true` values of [source].
 */
public class TrueOnlyFlow(
    private val source: Flow<Boolean>
) : Flow<Boolean> {

    /**
     * Each call collects source anew, so a cold source reruns per collector; false values never
     * reach collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(
            TrueOnlyCollector(downstream = collector)
        )
    }
}
