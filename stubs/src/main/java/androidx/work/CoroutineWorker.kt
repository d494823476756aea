// Stand-in for androidx.work (no registry here serves it): only the members this project calls.
package androidx.work

import android.content.Context

/** A worker whose work is a suspending [doWork], run by [WorkManager] on its own thread. */
public abstract class CoroutineWorker(
    context: Context,
    params: WorkerParameters,
) : ListenableWorker(context, params) {

    public abstract suspend fun doWork(): Result
}
