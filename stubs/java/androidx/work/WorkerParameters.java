// Stand-in for androidx.work's WorkerParameters (not served here): what WorkManager hands a worker.
package androidx.work;

public final class WorkerParameters {
    WorkerParameters() {
    }
}
