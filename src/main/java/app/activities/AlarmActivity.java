/*
 * Shows an alarm's message and logo, read from the extras that AlarmService put on the starting
 * intent, and starts MonitorService as soon as it is created. Both buttons end the alarm through
 * stopAlarm. stopAlarm sends AlarmService a terminator intent and then closes this screen. Listen
 * first starts the player service intent carried in the extras, if the intent has one.
 */
package app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import app.R;
import app.services.AlarmService;
import app.services.MonitorService;

import haibison.android.fad7.ActivityWithFragments;

/**
 * Shows a ringing alarm, opened by AlarmService. Stop ends the alarm; Listen also starts the player.
 */
public class AlarmActivity extends ActivityWithFragments {

    /**
     * A prefix that keeps the extra keys below apart from any other component's keys.
     */
    private static final String ID = "e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity";
    // These extra keys must match the ones AlarmService writes.
    public static final String EXTRA_ID = ID + ".ID";
    public static final String EXTRA_ALARM_MESSAGE = ID + ".ALARM_MESSAGE";
    public static final String EXTRA_LOGO_URI = ID + ".LOGO_URI";
    public static final String EXTRA_PLAYER_SERVICE_INTENT = ID + ".PLAYER_SERVICE_INTENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, MonitorService.class));
        setContentView(R.layout.activity_alarm);

        ((TextView) findViewById(R.id.alarm_message)).setText(getIntent().getCharSequenceExtra(EXTRA_ALARM_MESSAGE));
        // A missing logo extra gives null, which leaves the layout's own image in place.
        final Uri logoUri = getIntent().getParcelableExtra(EXTRA_LOGO_URI);
        if (logoUri != null) ((ImageView) findViewById(R.id.logo)).setImageURI(logoUri);

        findViewById(R.id.stop).setOnClickListener(v -> stopAlarm());
        findViewById(R.id.listen).setOnClickListener(v -> {
            final Intent playerServiceIntent = getIntent().getParcelableExtra(EXTRA_PLAYER_SERVICE_INTENT);
            // With no player intent in the extras, Listen does just what Stop does.
            if (playerServiceIntent != null) startService(playerServiceIntent);
            stopAlarm();
        });
    }

    private void stopAlarm() {
        // The alarm is ended by a start command to AlarmService. finish() then closes the screen
        // in the same click.
        startService(AlarmService.IntentBuilder.newAlarmTerminator(this).getIntent());
        finish();
    }
}
