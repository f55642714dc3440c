/*
 * Listens for the destruction of one activity record's activity: onDestroy reports the wrapped
 * activity and this listener's token to the lifecycle hub resolved from the record's owner.
 */
package unnamed;

import android.app.Activity;
import android.os.RemoteException;

public final class ActivityDestroyedCallback extends ActivityListenerBase {

    public final Activity activity;

    public final ActivityRecord activityRecord;

    public ActivityDestroyedCallback(final ActivityRecord activityRecord, final Activity activity) {
        // The base listener is tied to the same owner as the record; the hub at onDestroy is
        // looked up from that owner too.
        super(activityRecord.owner, true);
        this.activityRecord = activityRecord;
        this.activity = activity;
    }

    @Override
    public final void onDestroy() throws RemoteException {
        ActivityLifecycleHub.get(ProxyFactory.from(activityRecord.owner)).onActivityDestroyed(ObjectWrapper.wrap(activity), this.token);
    }
    
}
