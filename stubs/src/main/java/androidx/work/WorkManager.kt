// Stand-in for androidx.work (no registry here serves it): only the members this project calls.
// It keeps unique work by name in this process and runs each request's worker on its own thread;
// nothing outlives the process.
package androidx.work

import android.content.Context
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Runs unique work: builds the request's worker with the context and its input data and calls doWork. */
public class WorkManager private constructor(
    private val context: Context,
) {
    private val dispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "WorkManager").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val uniqueWork = mutableMapOf<String, Job>()

    @Synchronized
    public fun enqueueUniqueWork(
        uniqueWorkName: String,
        existingWorkPolicy: ExistingWorkPolicy,
        request: OneTimeWorkRequest,
    ) {
        if (existingWorkPolicy == ExistingWorkPolicy.KEEP && uniqueWork[uniqueWorkName]?.isActive == true) return
        uniqueWork[uniqueWorkName] = scope.launch {
            // Only CoroutineWorker subclasses run here; androidx.work runs any ListenableWorker.
            val worker = request.workerClass
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(request.inputData)) as CoroutineWorker
            while (worker.doWork() == ListenableWorker.Result.retry()) {
                // Retries wait a fixed 30 s here; androidx.work defaults to exponential backoff
                // starting at 30 s.
                delay(RETRY_DELAY_MILLIS)
            }
        }
    }

    /** Stops the work of that name, if it runs, and forgets it. */
    @Synchronized
    public fun cancelUniqueWork(uniqueWorkName: String) {
        uniqueWork.remove(uniqueWorkName)?.cancel()
    }

    public companion object {
        /** WorkManager's default backoff before a retried run. */
        private const val RETRY_DELAY_MILLIS = 30_000L

        private var instance: WorkManager? = null

        @JvmStatic
        @Synchronized
        public fun getInstance(context: Context): WorkManager =
            instance ?: WorkManager(context.applicationContext).also { instance = it }
    }
}
