// Stand-in for androidx.work's ExistingPeriodicWorkPolicy (not served here).
package androidx.work;

public enum ExistingPeriodicWorkPolicy {
    /** Leaves unique work already enqueued under the same name as it is. */
    KEEP
}
