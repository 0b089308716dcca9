/*
 * Drives AlarmActivity under Robolectric and checks which services it starts. open() builds the
 * activity with a message and a player intent, then takes the MonitorService start off the queue.
 * That way each test's later getNextStartedService calls see only what the button click started.
 * assertAlarmEnded expects the AlarmService terminator next, and an activity that is finishing.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import app.R;
import app.services.AlarmService;
import app.services.MonitorService;
import app.services.RadioChannelPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * One instance per test, so that Listen's started intent can be compared against it with
     * filterEquals.
     */
    private final Intent playerServiceIntent = RadioChannelPlayerService.IntentBuilder.newLastPlayResumer(app).getIntent();

    private AlarmActivity open() {
        final AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, new Intent(app, AlarmActivity.class)
                .putExtra(AlarmActivity.EXTRA_ALARM_MESSAGE, "Wake up")
                .putExtra(AlarmActivity.EXTRA_PLAYER_SERVICE_INTENT, playerServiceIntent)).setup().get();
        assertEquals(MonitorService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        return activity;
    }

    private void assertAlarmEnded(AlarmActivity activity) {
        // filterEquals compares action, data, type, component and categories, but not extras.
        assertTrue(AlarmService.IntentBuilder.newAlarmTerminator(app).getIntent().filterEquals(shadowApp.getNextStartedService()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsMessageAndStopEndsAlarm() {
        final AlarmActivity activity = open();
        assertEquals("Wake up", ((TextView) activity.findViewById(R.id.alarm_message)).getText().toString());

        activity.findViewById(R.id.stop).performClick();

        assertAlarmEnded(activity);
    }

    @Test
    public void listenStartsPlayerAndEndsAlarm() {
        final AlarmActivity activity = open();

        activity.findViewById(R.id.listen).performClick();

        // Listen starts the player before the terminator, so the player intent must come out of
        // the queue first.
        assertTrue(playerServiceIntent.filterEquals(shadowApp.getNextStartedService()));
        assertAlarmEnded(activity);
    }
}
