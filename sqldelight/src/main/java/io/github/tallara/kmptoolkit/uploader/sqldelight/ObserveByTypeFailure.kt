/*
 * Every branch throws: cancellation and storage exceptions pass through unchanged, and anything
 * else is wrapped with OBSERVE_BY_TYPE.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight

import java.util.concurrent.CancellationException

internal fun Throwable.observeByTypeCatch(): Nothing = when (this) {
    is CancellationException -> throw this
    is UploaderStorageException -> throw this
    else -> throw UploaderStorageException(
        UploaderStorageOperation.OBSERVE_BY_TYPE,
        this,
    )
}
