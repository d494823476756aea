// Stand-in for androidx.work (no registry here serves it): only the members this project calls.
package androidx.work

/** What [WorkManager] hands a worker it builds: here, the request's input data. */
public class WorkerParameters(
    public val inputData: Data,
)
