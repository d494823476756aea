/*
 * A Logger whose methods ignore every message and throwable.
 */
package io.github.tallara.kmptoolkit.logging

/**
 * A [Logger] that drops every message.
 */
public object NoopLogger : Logger {
    override fun debug(message: String) {}

    override fun warn(message: String, throwable: Throwable?) {}
}
