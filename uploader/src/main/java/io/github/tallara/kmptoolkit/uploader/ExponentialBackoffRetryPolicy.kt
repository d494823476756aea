/*
 * Gives a retry delay of initialDelay times 2 to the power attempts minus 1, capped at maxDelay.
 */
package io.github.tallara.kmptoolkit.uploader

import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Doubles the delay after each failed attempt, from [initialDelay] up to [maxDelay].
 */
public class ExponentialBackoffRetryPolicy(
    private val initialDelay: Duration = 1.seconds,
    private val maxDelay: Duration = 5.minutes,
) : RetryPolicy {
    /**
     * With the defaults, attempts 1 gives 1 second and 3 gives 4 seconds; 10 would give 512
     * seconds but is capped at 5 minutes.
     */
    override fun delayFor(attempts: Int): Duration =
        (initialDelay * 2.0.pow(attempts - 1)).coerceAtMost(maxDelay)
}
