/*
 * Lets toolkit code report debug messages and warnings, with an optional throwable.
 */
package io.github.tallara.kmptoolkit.logging

/**
 * Where the toolkit reports what it does; the host plugs in its own logging.
 */
public interface Logger {
    public fun debug(message: String)

    public fun warn(message: String, throwable: Throwable? = null)
}
