package io.github.tallara.kmptoolkit.uploader.spi

import kotlinx.coroutines.flow.StateFlow

/**
 * Reports the live satisfaction of one constraint (e.g. network), identified by [key].
 */
interface ConstraintProvider {
    val key: String
    /**
     * StateFlow always holds a current value, readable without suspending or collecting.
     */
    val satisfied: StateFlow<Boolean>
}
