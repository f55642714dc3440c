/*
 * Runs two workers through the synchronous WorkManager installed in setUp and checks their side
 * effects: NotificationWorker posts a notification and UploadDataWorker starts UploadAppsService.
 * run() enqueues a one-time request, polls until its state is finished and returns that final
 * state, which each test expects to be SUCCEEDED.
 */
package com.zentelix.deviceowner.workers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zentelix.deviceowner.R;
import com.zentelix.deviceowner.Wait;
import com.zentelix.deviceowner.services.UploadAppsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The instance is installed before each test, so every getInstance call in the test
        // returns the synchronous one.
        SyncWorkManager.install(app);
    }

    private WorkInfo.State run(Class<? extends androidx.work.ListenableWorker> worker) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).build();
        WorkManager.getInstance(app).enqueue(request);
        // The state is read through a future on each poll until it reaches a finished state,
        // whether succeeded, failed or cancelled.
        Wait.until(() -> state(request).isFinished());
        return state(request);
    }

    private WorkInfo.State state(OneTimeWorkRequest request) {
        try {
            // get() blocks on the future. Any failure is rethrown unchecked, so state can be
            // called inside the Wait lambda.
            return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void notificationWorkerPostsTheFirstInstallNotification() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, run(NotificationWorker.class));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the worker's own NOTIFICATION_ID, and its text must
        // be the first-install string.
        Notification notification = shadowOf(manager).getNotification(NotificationWorker.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.notification_first_install),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void uploadDataWorkerStartsTheUploadService() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, run(UploadDataWorker.class));
        // The worker's effect is to start the upload service; the service itself is not run here.
        assertEquals(UploadAppsService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
