/*
 * Stand-in for the larger app's job service, which this source does not hold. It logs what it was
 * asked to do and stops; the pending-intent runner does its real work: it sends the PendingIntent
 * that it was given.
 */
package app.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import haibison.android.wls.JobDispatcherService;
import haibison.android.wls.WakeLockService;

public class JobService extends WakeLockService {

    private static final String CLASSNAME = JobService.class.getName();
    public static final String ACTION_UPDATE_APP_USE_REMINDER = CLASSNAME + ".UPDATE_APP_USE_REMINDER";
    public static final String ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES = CLASSNAME + ".UPDATE_ALARMS_FOR_RADIO_SCHEDULES";
    public static final String ACTION_RUN_PENDING_INTENT = CLASSNAME + ".RUN_PENDING_INTENT";
    public static final String EXTRA_PENDING_INTENT = CLASSNAME + ".PENDING_INTENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_RUN_PENDING_INTENT.equals(action)) {
            final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
            Log.i(CLASSNAME, "Run " + pendingIntent);
            JobDispatcherService.dispatchJob(this, pendingIntent);
        } else if (ACTION_UPDATE_APP_USE_REMINDER.equals(action) || ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES.equals(action)) {
            Log.i(CLASSNAME, action);
        } else return super.onStartCommand(intent, flags, startId);

        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        public static IntentBuilder newAppUseReminderUpdater(Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_APP_USE_REMINDER);
        }

        public static IntentBuilder newAlarmsUpdaterForRadioSchedules(Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES);
        }

        public static IntentBuilder newPendingIntentRunner(Context context, PendingIntent pendingIntent) {
            final IntentBuilder builder = new IntentBuilder(context, ACTION_RUN_PENDING_INTENT);
            builder.getIntent().putExtra(EXTRA_PENDING_INTENT, pendingIntent);
            return builder;
        }

        private IntentBuilder(Context context, String action) {
            super(context, JobService.class, action, null);
        }
    }
}
