/*
 * Stand-in for the larger app's podcast updater, which this source does not hold. It logs what it
 * was asked to do and stops.
 */
package app.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import haibison.android.wls.WakeLockService;

public class PodcastUpdaterService extends WakeLockService {

    private static final String CLASSNAME = PodcastUpdaterService.class.getName();
    public static final String ACTION_UPDATE_ALL_PODCASTS = CLASSNAME + ".UPDATE_ALL_PODCASTS";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_UPDATE_ALL_PODCASTS.equals(intent.getAction())) return super.onStartCommand(intent, flags, startId);

        Log.i(CLASSNAME, "Update all podcasts");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        public static IntentBuilder newAllPodcastsUpdater(Context context) {
            return new IntentBuilder(context);
        }

        private IntentBuilder(Context context) {
            super(context, PodcastUpdaterService.class, ACTION_UPDATE_ALL_PODCASTS, null);
        }
    }
}
