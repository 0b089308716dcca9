/*
 * Small working replacement, written from its callers, for the haibison libraries' job dispatcher,
 * which this source does not hold. It hands each job on to run now.
 */
package haibison.android.wls;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

public final class JobDispatcherService {

    private JobDispatcherService() {}

    public static void dispatchJob(Context context, PendingIntent job) {
        try {
            job.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e(JobDispatcherService.class.getName(), e.getMessage(), e);
        }
    }
}
