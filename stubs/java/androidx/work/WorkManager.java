// Stand-in for androidx.work's WorkManager (not served here): unique periodic work kept by name,
// each worker run on the main looper at once and then once every period, for this application only.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class WorkManager {
    private static WorkManager instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, PeriodicWorkRequest> uniqueWork = new HashMap<>();

    private WorkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WorkManager getInstance(Context context) {
        // Replaced whenever the application context differs; the library keeps one per process.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WorkManager(context);
        }
        return instance;
    }

    public synchronized void enqueueUniquePeriodicWork(String uniqueWorkName, ExistingPeriodicWorkPolicy policy,
                                                       PeriodicWorkRequest request) {
        if (uniqueWork.containsKey(uniqueWorkName)) {
            return; // KEEP
        }
        uniqueWork.put(uniqueWorkName, request);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs doWork on the main thread; the library runs a Worker on a background
                    // executor.
                    request.workerClass.getConstructor(Context.class, WorkerParameters.class)
                            .newInstance(context, new WorkerParameters()).doWork();
                } catch (Exception e) {
                    Log.e("WorkManager", "worker failed: " + e);
                }
                handler.postDelayed(this, request.periodMillis);
            }
        });
    }
}
