// Stand-in for androidx.work's Worker (not served here): WorkManager calls doWork at its period.
package androidx.work;

import android.content.Context;

public abstract class Worker {
    private final Context context;

    public Worker(Context context, WorkerParameters params) {
        this.context = context.getApplicationContext();
    }

    public final Context getApplicationContext() {
        return context;
    }

    public abstract Result doWork();

    public static class Result {
        private Result() {
        }

        public static Result success() {
            return new Result();
        }
    }
}
