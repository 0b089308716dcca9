/*
 * Stand-in for the larger app's radio player, which this source does not hold. It logs what it was
 * asked to do and stops.
 */
package app.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import haibison.android.wls.WakeLockService;

public class RadioChannelPlayerService extends WakeLockService {

    private static final String CLASSNAME = RadioChannelPlayerService.class.getName();
    public static final String ACTION_RESUME_LAST_PLAY = CLASSNAME + ".RESUME_LAST_PLAY";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_RESUME_LAST_PLAY.equals(intent.getAction())) return super.onStartCommand(intent, flags, startId);

        Log.i(CLASSNAME, "Resume last play");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        public static IntentBuilder newLastPlayResumer(Context context) {
            return new IntentBuilder(context);
        }

        private IntentBuilder(Context context) {
            super(context, RadioChannelPlayerService.class, ACTION_RESUME_LAST_PLAY, null);
        }
    }
}
