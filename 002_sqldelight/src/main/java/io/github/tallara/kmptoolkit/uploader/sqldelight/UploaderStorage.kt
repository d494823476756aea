package io.github.tallara.kmptoolkit.uploader.sqldelight

import io.github.tallara.kmptoolkit.uploader.spi.TransactionRunner
import io.github.tallara.kmptoolkit.uploader.spi.UploaderStore

/**
 * The persistence contract the uploader queue is built on — the [store] and the
 * [transactionRunner] that close over the same driver — plus its lifecycle.
 *
 * The driver belongs to the caller: the app opens it, then hands an open driver in here
 * via [createUploaderStorage].
 *
 * Opening a second storage over the same uploader file is unsafe: two drivers race on
 * that file and the on-disk schema can diverge.
 *
 * `close()` closes the driver only when the storage owns it. Close the uploader that uses
 * this storage first, so no work is still running against it.
 */

public interface UploaderStorage : AutoCloseable {

    /**
     * This shares its driver with transactionRunner.
     */
    public val store: UploaderStore

    public val transactionRunner: TransactionRunner

    /**
     * The driver is closed only when the storage owns it, as with standaloneStorage; one from
     * createUploaderStorage leaves it open.
     */
    override fun close()
}
