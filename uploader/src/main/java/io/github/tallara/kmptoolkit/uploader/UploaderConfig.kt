package io.github.tallara.kmptoolkit.uploader

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * Engine settings.
 */
public data class UploaderConfig(
    /** How long an attempt holds its item in flight; past it the item is attempted again. */
    val attemptLease: Duration = 10.minutes,
)
