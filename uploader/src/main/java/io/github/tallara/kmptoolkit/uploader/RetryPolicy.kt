package io.github.tallara.kmptoolkit.uploader

import kotlin.time.Duration

/**
 * How long an item waits before its next attempt.
 */
public fun interface RetryPolicy {
    /** The delay after the item's [attempts]-th failed attempt. */
    public fun delayFor(attempts: Int): Duration
}
