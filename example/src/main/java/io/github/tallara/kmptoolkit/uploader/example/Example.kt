/*
 * Runs the uploader end to end against a throwaway database. PhotoHandler records each payload it
 * receives. main opens standalone storage in a temp directory, builds and starts an engine over it
 * with that handler, enqueues three items and waits up to ten seconds for the queue to drain. The
 * third enqueue reuses the unique key "beach" while the first item is still queued, so it is
 * refused and returns false. Shutdown goes engine, then scope, then storage, so the engine stops
 * before its store's database thread does.
 */
package io.github.tallara.kmptoolkit.uploader.example

import io.github.tallara.kmptoolkit.uploader.AttemptContext
import io.github.tallara.kmptoolkit.uploader.AttemptResult
import io.github.tallara.kmptoolkit.uploader.UploaderHandler
import io.github.tallara.kmptoolkit.uploader.createUploaderEngine
import io.github.tallara.kmptoolkit.uploader.sqldelight.UploaderDatabaseConfig
import io.github.tallara.kmptoolkit.uploader.sqldelight.openStandaloneUploaderStorage
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/** Uploads photo names; a real handler would send them to a server. */
class PhotoHandler : UploaderHandler<String> {
    /**
     * Copy-on-write because execute appends from the engine's coroutines on Dispatchers.Default
     * while main reads the list to print it.
     */
    val uploaded = CopyOnWriteArrayList<String>()

    override val type = "photo"

    override fun encodePayload(payload: String) = payload

    override fun decodePayload(raw: String) = raw

    override suspend fun execute(context: AttemptContext, payload: String): AttemptResult {
        delay(100) // the upload
        uploaded += payload
        return AttemptResult.Success
    }
}

fun main() = runBlocking {
    val storage = openStandaloneUploaderStorage(
        Files.createTempDirectory("uploader-example").toFile(),
        UploaderDatabaseConfig(name = "example"),
    )
    val photos = PhotoHandler()
    val scope = CoroutineScope(Dispatchers.Default)
    val engine = createUploaderEngine(
        store = storage.store,
        handlers = listOf(photos),
        scope = scope,
        transactionRunner = storage.transactionRunner,
    )
    engine.start()

    engine.enqueue("photo", "beach.jpg", uniqueKey = "beach")
    engine.enqueue("photo", "sunset.jpg", uniqueKey = "sunset")
    val duplicateStored = engine.enqueue("photo", "beach-again.jpg", uniqueKey = "beach")
    println("beach-again.jpg stored: $duplicateStored (beach is still queued)")

    val drained = engine.awaitDrained(10.seconds)
    println("drained: $drained; uploaded: ${photos.uploaded}; left: ${storage.store.getAllActive().size}")

    engine.close()
    scope.cancel()
    storage.close()
}
