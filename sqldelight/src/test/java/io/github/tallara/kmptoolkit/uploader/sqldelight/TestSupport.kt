/*
 * Shared fixtures: a storage over a fresh in-memory SQLite database with its schema created, and
 * TestHandler for type "upload". TestHandler's encoding reverses the string, so what is stored
 * differs from what was enqueued and decoding is exercised on every attempt.
 */
package io.github.tallara.kmptoolkit.uploader.sqldelight

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import io.github.tallara.kmptoolkit.uploader.AttemptContext
import io.github.tallara.kmptoolkit.uploader.AttemptResult
import io.github.tallara.kmptoolkit.uploader.ExponentialBackoffRetryPolicy
import io.github.tallara.kmptoolkit.uploader.RetryPolicy
import io.github.tallara.kmptoolkit.uploader.UploaderHandler
import java.util.concurrent.CopyOnWriteArrayList

/** A storage over a fresh in-memory database. */
fun inMemoryStorage(): UploaderStorage =
    createUploaderStorage(JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY).also { uploaderDatabaseSchema.create(it) })

/** Handles "upload" items: [script] decides each attempt's result, and every attempt is recorded. */
class TestHandler(
    override val constraintKeys: Set<String> = emptySet(),
    override val retryPolicy: RetryPolicy = ExponentialBackoffRetryPolicy(),
    private val orderingKey: String? = null,
) : UploaderHandler<String> {
    override val type = "upload"
    // Read at each attempt, so reassigning it mid-test changes only later attempts.
    var script: suspend (AttemptContext) -> AttemptResult = { AttemptResult.Success }
    // The context and decoded payload of each attempt, in order; copy-on-write because engine
    // coroutines append while tests read.
    val attempts = CopyOnWriteArrayList<Pair<AttemptContext, String>>()

    override fun encodePayload(payload: String) = payload.reversed()

    override fun decodePayload(raw: String) = raw.reversed()

    override fun orderingKey(payload: String) = orderingKey

    override suspend fun execute(context: AttemptContext, payload: String): AttemptResult {
        attempts += context to payload
        return script(context)
    }
}
