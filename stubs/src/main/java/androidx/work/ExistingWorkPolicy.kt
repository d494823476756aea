// Stand-in for androidx.work (no registry here serves it): only the members this project calls.
package androidx.work

/** What [WorkManager.enqueueUniqueWork] does when work of the same name is already there. */
public enum class ExistingWorkPolicy {
    /** Enqueued or running work of that name is left alone and the new request is dropped. */
    KEEP,
}
