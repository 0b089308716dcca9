/*
 * Checks how the app's broadcast receivers react to boot, to the channel-update alarm, to a
 * replaced package and to call-state changes. It reads back the alarms in the AlarmManager shadow
 * and the services started on the application shadow. Most broadcasts go through broadcast(),
 * which idles the main looper so the receivers have run before any assertion. Package-replaced
 * intents go through deliverAsManifestFilters instead, so that the manifest's data filters apply.
 * Each started-service check pops the next entry, so the assertions follow the order in which the
 * services were started.
 */
package app.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import app.App;
import app.services.JobService;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import java.time.Duration;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CommonReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    private void broadcast(Intent intent) {
        // sendBroadcast only queues the delivery; idling the main looper then runs the receivers.
        app.sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Robolectric registers manifest receivers without their data filters, so this asks the package manager. */
    private void deliverAsManifestFilters(Intent intent) throws Exception {
        // Each receiver that matches is created by reflection and called directly, so delivery is
        // synchronous and needs no looper idle.
        for (final ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0))
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
    }

    private void assertNextStartedService(Class<?> service, String action) {
        final Intent intent = shadowApp.getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
    }

    /**
     * Boot is what schedules the repeating update alarm, so every test that needs that alarm
     * starts here.
     */
    private ScheduledAlarm bootAndGetAlarm() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return alarmManager().getNextScheduledAlarm();
    }

    @Test
    public void bootSchedulesChannelUpdatesAndHandsOnJobs() {
        assertTrue(app instanceof App);
        // The package-replaced tests below rely on this exact package name in their package: URIs.
        assertEquals("offline.freeradio.Mali", app.getPackageName());

        final long now = System.currentTimeMillis();
        final ScheduledAlarm alarm = bootAndGetAlarm();
        // The format uses the default time zone, so this checks for 05:00 local time. The next
        // line requires it to be the next such time, after now and at most one day ahead.
        assertEquals("05:00:00.000", new SimpleDateFormat("HH:mm:ss.SSS").format(alarm.triggerAtTime));
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The alarm repeats every two days: 2 × 86,400,000 ms = 172,800,000 ms.
        assertEquals(2 * AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(shadowOf(alarm.operation).isBroadcast());

        // Boot also starts two JobService commands, in this order.
        assertNextStartedService(JobService.class, JobService.ACTION_UPDATE_APP_USE_REMINDER);
        assertNextStartedService(JobService.class, JobService.ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES);
    }

    @Test
    public void scheduledAlarmUpdatesAllRegionsFromServerUnderWakeLock() throws Exception {
        final ScheduledAlarm alarm = bootAndGetAlarm();
        // Drops the JobService starts from boot, so the next started service is the one the alarm
        // caused.
        shadowApp.clearStartedServices();

        alarm.operation.send();
        idle();

        final PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock must still be held at 9,990 ms and released by 10,010 ms. This pins its
        // hold time to about ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9990));
        assertTrue(wakeLock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertFalse(wakeLock.isHeld());
        final Intent intent = shadowApp.getNextStartedService();
        // The alarm asks for an update of all regions that always goes to the server and uses any
        // available network.
        assertEquals(RadioChannelsUpdaterService.ACTION_UPDATE_ALL_REGIONS, intent.getAction());
        assertTrue(intent.getBooleanExtra(RadioChannelsUpdaterService.EXTRA_ALWAYS_UPDATE_FROM_SERVER, false));
        assertTrue(intent.getBooleanExtra(RadioChannelsUpdaterService.EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, false));
    }

    @Test
    public void ownPackageReplacedUpdatesDatabases() throws Exception {
        // The package: URI names this app, so the manifest's data filter matches. The receiver
        // then updates radio channels first and podcasts second.
        deliverAsManifestFilters(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:offline.freeradio.Mali")));

        final Intent intent = shadowApp.getNextStartedService();
        assertEquals(RadioChannelsUpdaterService.ACTION_UPDATE_ALL_REGIONS, intent.getAction());
        assertTrue(intent.getBooleanExtra(RadioChannelsUpdaterService.EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, false));
        assertNextStartedService(PodcastUpdaterService.class, PodcastUpdaterService.ACTION_UPDATE_ALL_PODCASTS);
    }

    @Test
    public void otherPackageOrNoDataReplacedDoesNothing() throws Exception {
        // One intent names another package, so no receiver's filter matches it. The other intent
        // has no data and is handed to CommonReceiver directly. Neither may start a service.
        deliverAsManifestFilters(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:some.other.app")));
        new CommonReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED));

        assertNull(shadowApp.getNextStartedService());
    }

    private void callState(int state) {
        // Sets the call state the receiver will read, then broadcasts the change.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    @Test
    public void callEndedResumesLastPlayAboutOneSecondLater() throws Exception {
        final long now = System.currentTimeMillis();
        callState(TelephonyManager.CALL_STATE_IDLE);
        final ScheduledAlarm alarm = alarmManager().getNextScheduledAlarm();
        // A tolerance of 500 ms: the trigger must fall between now + 500 ms and now + 1500 ms.
        assertEquals(now + 1000, alarm.triggerAtTime, 500);

        alarm.operation.send();
        idle();
        final Intent runner = shadowApp.getNextStartedService();
        // The alarm does not start the player itself; it starts JobService's pending-intent
        // runner.
        assertEquals(JobService.ACTION_RUN_PENDING_INTENT, runner.getAction());

        // Running JobService with that intent sends the PendingIntent it carries, and that must
        // start the player's resume command.
        Robolectric.buildService(JobService.class, runner).create().startCommand(0, 1);
        idle();
        assertNextStartedService(RadioChannelPlayerService.class, RadioChannelPlayerService.ACTION_RESUME_LAST_PLAY);
    }

    @Test
    public void ringingSchedulesNothing() {
        callState(TelephonyManager.CALL_STATE_RINGING);

        // Only the idle state resumes play; a ringing call must leave the AlarmManager with no
        // alarm.
        assertNull(alarmManager().getNextScheduledAlarm());
    }
}
