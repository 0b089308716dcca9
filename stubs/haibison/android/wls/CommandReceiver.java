/*
 * Small working replacement, written from its callers, for the haibison libraries' command receiver,
 * which this source does not hold. A scheduled command is a wake-up alarm; when it fires, this
 * receiver holds a partial wake lock for the given time and sends the command.
 */
package haibison.android.wls;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.UUID;

public class CommandReceiver extends BroadcastReceiver {

    private static final String CLASSNAME = CommandReceiver.class.getName();
    private static final String EXTRA_COMMAND = CLASSNAME + ".COMMAND";
    private static final String EXTRA_WAKE_LOCK_TIME = CLASSNAME + ".WAKE_LOCK_TIME";

    /**
     * @param id           keeps this command apart from other scheduled ones.
     * @param atMillis     when to send the command, in wall-clock time.
     * @param wakeLockTime how long a partial wake lock is held when the command is sent, in ms.
     */
    public static void scheduleCommand(Context context, PendingIntent command, UUID id, long atMillis, long wakeLockTime) {
        final Intent intent = new Intent(context, CommandReceiver.class)
                .setData(Uri.fromParts("command", id.toString(), null))
                .putExtra(EXTRA_COMMAND, command)
                .putExtra(EXTRA_WAKE_LOCK_TIME, wakeLockTime);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, atMillis,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final PendingIntent command = intent.getParcelableExtra(EXTRA_COMMAND);
        WakeLockService.acquirePartialWakeLock(context, CLASSNAME, intent.getLongExtra(EXTRA_WAKE_LOCK_TIME, 0));
        JobDispatcherService.dispatchJob(context, command);
    }
}
