/*
 * Replaces the WorkManager singleton with one whose executor and task executor both run each task
 * at once on the calling thread, so tests see enqueued work run without background threads.
 * install must be called before the test first asks WorkManager.getInstance for work.
 */
package com.zentelix.deviceowner.workers;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

/** Puts a WorkManager that runs enqueued work at once, on the calling thread, in place of the app's one. */
public final class SyncWorkManager {
    private SyncWorkManager() {
    }

    public static void install(Context context) {
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // setDelegate swaps the process-wide instance that WorkManager.getInstance returns, so
        // code under test uses it without being told.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }
}
