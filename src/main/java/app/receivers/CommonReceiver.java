/*
 * Turns four broadcasts into scheduled or dispatched work on other services: device boot, its own
 * internal update alarm, replacement of one package, and phone call-state changes. On boot it arms
 * the repeating update alarm through scheduleToUpdateRadioChannels, dispatches a reminder job and
 * refreshes radio schedule alarms. That alarm later fires back into this receiver with the
 * internal action, which dispatches a full channel update under a short wake lock. A matching
 * package replacement refreshes channels and podcasts, and a return to an idle call state
 * schedules resuming the last play.
 */
package app.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.App;
import app.services.JobService;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import haibison.android.go.Go;
import haibison.android.underdogs.NonNull;
import haibison.android.wls.CommandReceiver;
import haibison.android.wls.JobDispatcherService;
import haibison.android.wls.WakeLockService;

import java.util.Calendar;
import java.util.UUID;

/**
 * Receiver for common actions.
 */
public final class CommonReceiver extends BroadcastReceiver {

    private static final String CLASSNAME = CommonReceiver.class.getName();
    /**
     * Scoped by the class name; only the PendingIntent built in scheduleToUpdateRadioChannels
     * sends it, aimed explicitly at this class.
     */
    private static final String INTERNAL_ACTION_UPDATE_RADIO_CHANNELS = CLASSNAME + ".INTERNAL.UPDATE_RADIO_CHANNELS";

    private final Go go;

    public CommonReceiver() {
        go = App.newGo("CommonReceiver");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Alarms set through AlarmManager do not survive a reboot, so the update alarm is
            // re-armed on every boot.
            scheduleToUpdateRadioChannels(context);

            JobDispatcherService.dispatchJob(context, JobService.IntentBuilder.newAppUseReminderUpdater(context)
                    .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));

            /* Just make sure alarms are scheduled. */
            JobService.IntentBuilder.newAlarmsUpdaterForRadioSchedules(context).startForeground();
        } else if (INTERNAL_ACTION_UPDATE_RADIO_CHANNELS.equals(action)) {
            // Holds a partial wake lock for at most 10000 ms (10 s), so the device woken by the
            // RTC_WAKEUP alarm stays awake while the update job is handed off.
            WakeLockService.acquirePartialWakeLock(context, CLASSNAME, 10000);
            // Unlike the package-replaced path below, this scheduled update also forces a fetch
            // from the server.
            JobDispatcherService.dispatchJob(context, RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(context)
                    .setAlwaysUpdateFromServer(true)
                    .setUpdateOnAllAvailableNetworks(true)
                    .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            // The package name arrives as the scheme-specific part of the intent data; with no
            // data it is null and the comparison below is simply false.
            final String packageName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
            // Only replacement of this one fixed package refreshes the databases; any other
            // package is ignored.
            if ("offline.freeradio.Mali".equals(packageName)) {
                go.i("#onReceive() >> " + intent + " >> starting RadioChannelsUpdaterService & PodcastUpdaterService to update databases...");
                JobDispatcherService.dispatchJob(context, RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(context)
                        .setUpdateOnAllAvailableNetworks(true).buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
                JobDispatcherService.dispatchJob(context, PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(context)
                        .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));
            }
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only CALL_STATE_IDLE is handled; ringing and off-hook states fall out of the switch
            // with nothing done.
            switch (telephonyManager.getCallState()) {
                case TelephonyManager.CALL_STATE_IDLE: {
                    /* Resume the last play a little later. */
                    final PendingIntent lastPlayResumer = RadioChannelPlayerService.IntentBuilder.newLastPlayResumer(context)
                            .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
                    // The resumer PendingIntent is wrapped in a JobService runner, and that runner
                    // is what gets scheduled.
                    final PendingIntent lastPlayResumerRunner = JobService.IntentBuilder.newPendingIntentRunner(context, lastPlayResumer)
                            .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
                    // Scheduled about 1000 ms from now, with a fresh random UUID as the command id
                    // on every call-state change.
                    CommandReceiver.scheduleCommand(context, lastPlayResumerRunner, UUID.randomUUID(), System.currentTimeMillis() + 1000, 3000);
                }
                break;
            }
        }
    }

    /**
     * Schedule service to update radio channels in all regions.
     *
     * @param context context.
     */
    public static void scheduleToUpdateRadioChannels(@NonNull Context context) {
        // Finds the next 05:00 by zeroing minutes, seconds and milliseconds, then setting the
        // hour; at 04:30 this gives 05:00 today, while at 05:00 exactly or at 13:00 the time is
        // not in the future, so 24 h of milliseconds is added for 05:00 tomorrow.
        final Calendar cal = Calendar.getInstance();
        for (final int field : new int[]{Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) cal.set(field, 0);
        cal.set(Calendar.HOUR_OF_DAY, 5); // 05h00, today.
        if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.MILLISECOND, 24 * 3600 * 1000); // 05h00, tomorrow.

        // Same request code, same explicit intent and FLAG_CANCEL_CURRENT, so each call replaces
        // the earlier PendingIntent and AlarmManager replaces the alarm matching it, so repeated
        // boots do not stack alarms.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, CommonReceiver.class).setAction(INTERNAL_ACTION_UPDATE_RADIO_CHANNELS),
                PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fires first at the computed 05:00, then every two days (INTERVAL_DAY * 2), waking the
        // device each time.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 2, pendingIntent);
    }
}
