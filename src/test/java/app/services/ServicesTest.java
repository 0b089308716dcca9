/*
 * Runs the app's services under Robolectric and checks what they change. It covers media volume
 * steps, the reset of a setting and the self-stop after a removed task, and the whole life of an
 * alarm. That life runs from ringtone playback, the alarm screen and the foreground notification
 * through to termination. The services work on background threads, so await() polls a condition
 * while pumping the main looper. Each test builds its service from a start intent made by that
 * service's IntentBuilder, and reads the results back from Robolectric shadows.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.activities.AlarmActivity;
import app.utils.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /** Waits for the services' background threads, running the main looper meanwhile. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 tries of 20 ms each, about ten seconds, before the final assertion fails the
        // test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void mediaVolumeGoesOneStepUpAndDown() throws Exception {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        Robolectric.buildService(MediaVolumeUpdaterService.class,
                MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeRaiser(app).getIntent()).create().startCommand(0, 1);
        // From 5, the raiser must give exactly 6, and the lower then exactly 5: one step each way.
        await(() -> audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 6);

        Robolectric.buildService(MediaVolumeUpdaterService.class,
                MediaVolumeUpdaterService.IntentBuilder.newMediaVolumeLower(app).getIntent()).create().startCommand(0, 1);
        await(() -> audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
    }

    @Test
    public void removedTaskResetsLastWorkingRegionAndStopsMonitor() {
        // Opening AlarmActivity is how this test gets the intent that starts MonitorService.
        Robolectric.buildActivity(AlarmActivity.class).setup();
        final Intent monitorIntent = shadowOf(app).getNextStartedService();
        final MonitorService monitor = Robolectric.buildService(MonitorService.class, monitorIntent).create().startCommand(0, 1).get();

        monitor.onTaskRemoved(new Intent());

        // The read falls back to 0, so a -1 can only have come from onTaskRemoved.
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getInt(AppSettings.USER_LAST_WORKING_RADIO_REGION_ID, 0));
        assertTrue(shadowOf(monitor).isStoppedBySelf());
    }

    @Test
    public void alarmRingsUntilTerminated() throws Exception {
        final Uri ringtone = Uri.parse("content://media/internal/audio/media/1");
        // The alarm ringtone setting points at this URI. The player shadow is given 1000 ms of
        // media for it, so that preparing succeeds.
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, ringtone.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final AtomicReference<MediaPlayer> player = new AtomicReference<>();
        // Keeps the MediaPlayer that the service creates, so the test can inspect it.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player.set(mediaPlayer));
        // A red 16×16 PNG in the cache directory serves as the alarm's logo.
        final File logo = new File(app.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            final Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final Intent playerServiceIntent = RadioChannelPlayerService.IntentBuilder.newLastPlayResumer(app).getIntent();

        // The alarm starts with start id 1; the terminator later uses 2 on the same controller.
        final ServiceController<AlarmService> controller = Robolectric.buildService(AlarmService.class,
                AlarmService.IntentBuilder.newAlarm(app).setId("alarm-1").setTitle("Wake up").setIconUri(Uri.fromFile(logo))
                        .setPlayerServiceIntent(playerServiceIntent).getIntent()).create().startCommand(0, 1);
        final ShadowService service = shadowOf(controller.get());

        // Not running the main looper meanwhile: the alarm must not wait on a prepared event that may come before a listener.
        for (int i = 0; i < 500 && (player.get() == null || !player.get().isPlaying()); i++) Thread.sleep(20);
        assertTrue(player.get().isPlaying());
        assertTrue(player.get().isLooping());
        // The music stream must be at its maximum volume while the alarm rings.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The service opens AlarmActivity and copies each alarm field into that activity's extras.
        final Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("alarm-1", screen.getStringExtra(AlarmActivity.EXTRA_ID));
        assertEquals("Wake up", screen.getCharSequenceExtra(AlarmActivity.EXTRA_ALARM_MESSAGE));
        assertEquals(Uri.fromFile(logo), screen.getParcelableExtra(AlarmActivity.EXTRA_LOGO_URI));
        assertTrue(playerServiceIntent.filterEquals(screen.getParcelableExtra(AlarmActivity.EXTRA_PLAYER_SERVICE_INTENT)));

        // Reposted with the logo as its large icon. The first one's launcher icon is recycled once posted.
        await(() -> {
            // getPixel throws on a recycled bitmap, so isRecycled is checked first.
            final Bitmap icon = service.getLastForegroundNotification().getLargeIcon().getBitmap();
            return !icon.isRecycled() && icon.getPixel(0, 0) == Color.RED;
        });
        final Notification notification = service.getLastForegroundNotification();
        // Id 4 is the foreground notification id that AlarmService uses.
        assertEquals(4, service.getLastForegroundNotificationId());
        assertEquals("Wake up", notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        // The terminator reaches the same running service instance, with a new start id.
        controller.withIntent(AlarmService.IntentBuilder.newAlarmTerminator(app).getIntent()).startCommand(0, 2);
        await(service::isStoppedBySelf);
        // Ending the alarm must release the player, take the service out of the foreground and
        // remove its notification.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.get()).getState());
        assertTrue(service.isForegroundStopped());
        assertTrue(service.getNotificationShouldRemoved());
    }

    @Test
    public void alarmWithoutRingtoneStaysUntilTerminated() throws Exception {
        // No ALARM_ALERT ringtone is set in this test.
        final ServiceController<AlarmService> controller = Robolectric.buildService(AlarmService.class,
                AlarmService.IntentBuilder.newAlarm(app).setTitle("Wake up").getIntent()).create().startCommand(0, 1);
        final ShadowService service = shadowOf(controller.get());
        await(() -> service.getLastForegroundNotification() != null);
        // Waits 300 ms and drains the looper, to show the service does not stop by itself while
        // nothing plays.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isStoppedBySelf());

        controller.withIntent(AlarmService.IntentBuilder.newAlarmTerminator(app).getIntent()).startCommand(0, 2);
        await(service::isStoppedBySelf);
    }

    @Test
    public void terminatorWithoutRingingAlarmDoesNothing() {
        // A terminator arrives as the first command, with no alarm ringing.
        final AlarmService service = Robolectric.buildService(AlarmService.class,
                AlarmService.IntentBuilder.newAlarmTerminator(app).getIntent()).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(shadowOf(service).isStoppedBySelf());
        // Nothing is posted in the foreground, and the service keeps running.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
