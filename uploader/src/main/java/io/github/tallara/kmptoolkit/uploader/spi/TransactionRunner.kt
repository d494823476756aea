package io.github.tallara.kmptoolkit.uploader.spi

/**
 * Wraps a block in whatever transaction context the host needs. [Direct] just runs the block.
 */
interface TransactionRunner {
    suspend fun <R> inTransaction(block: suspend () -> R): R

    object Direct : TransactionRunner {
        /**
         * Runs the block once in the caller's coroutine, with no transaction.
         */
        override suspend fun <R> inTransaction(block: suspend () -> R): R = block()
    }
}
