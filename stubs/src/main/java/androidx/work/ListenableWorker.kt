// Stand-in for androidx.work (no registry here serves it): only the members this project calls.
package androidx.work

import android.content.Context

/**
 * Base of the workers that [WorkManager] builds: it holds the context and the request's input data.
 */
public abstract class ListenableWorker(
    public val applicationContext: Context,
    params: WorkerParameters,
) {
    public val inputData: Data = params.inputData

    /** What a run of [CoroutineWorker.doWork] reports to [WorkManager]. */
    public sealed class Result {
        /**
         * These results are shared singletons here; androidx.work builds new Results, equal by
         * their output data.
         */
        private object Success : Result()
        private object Retry : Result()

        public companion object {
            /** The work is done. */
            @JvmStatic
            public fun success(): Result = Success

            /** The work should run again later. */
            @JvmStatic
            public fun retry(): Result = Retry
        }
    }
}
