// Stand-in for androidx.work (no registry here serves it): only the members this project calls.
package androidx.work

/** A request to run [workerClass] once with [inputData]. */
public class OneTimeWorkRequest private constructor(
    internal val workerClass: Class<out ListenableWorker>,
    internal val inputData: Data,
) {
    public class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var inputData = Data.Builder().build()

        public fun setInputData(inputData: Data): Builder = apply { this.inputData = inputData }

        /**
         * Carries only class and input; androidx.work requests also get an id.
         */
        public fun build(): OneTimeWorkRequest = OneTimeWorkRequest(workerClass, inputData)
    }
}
