/*
 * Gives the engine the current time in epoch milliseconds; any lambda can serve as one.
 */
package io.github.tallara.kmptoolkit.uploader

/**
 * The engine's source of the current time in epoch milliseconds.
 */
public fun interface UploaderClock {
    public fun nowEpochMillis(): Long

    public companion object {
        /**
         * Reads System.currentTimeMillis on every call.
         */
        public val system: UploaderClock = UploaderClock { System.currentTimeMillis() }
    }
}
