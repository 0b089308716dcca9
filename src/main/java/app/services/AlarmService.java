/*
 * Plays one alarm as a foreground job: an ACTION_ALARM start creates an Alarm handler that raises
 * the music volume to maximum, starts loading an optional icon through Fresco, posts a foreground
 * notification, opens AlarmActivity and loops the default alarm ringtone. The handler then polls
 * every 50 ms until it is cancelled or interrupted or five minutes pass, re-posting the
 * notification once when the icon arrives. ACTION_CANCEL_ALARM reaches the running handler through
 * the shared `alarm` reference, which the handler sets when run starts and clears when it ends.
 * Cleanup closes the icon source, recycles the bitmap, releases the player and removes the
 * foreground notification.
 */
package app.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.R;
import app.activities.AlarmActivity;
import app.utils.AudioEffects;
import app.utils.Run;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import haibison.android.fad7.ActivityWithFragments;
import haibison.android.underdogs.NonNull;
import haibison.android.underdogs.Nullable;
import haibison.android.underdogs.Param;
import haibison.android.wls.CommandHandler;
import haibison.android.wls.WakeLockService;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Service for alarm.
 */
public final class AlarmService extends WakeLockService {

    private static final String NOTIFICATION_CHANNEL_ID = "d939f943-46d32abb-cf856e0f-52554e9d.AlarmService";
    /**
     * The channel id doubles as the prefix for the actions and extra keys below.
     */
    private static final String ID = NOTIFICATION_CHANNEL_ID;

    private static final String ACTION_ALARM = ID + ".ALARM";
    private static final String ACTION_CANCEL_ALARM = ID + ".CANCEL_ALARM";

    private static final class Input {
        private Input() {}

        @Param(dataTypes = String.class, type = Param.Type.INPUT)
        public static final String ID = AlarmService.ID + ".ID";
        @Param(dataTypes = Uri.class, type = Param.Type.INPUT)
        public static final String ICON_URI = AlarmService.ID + ".ICON_URI";
        @Param(dataTypes = CharSequence.class, type = Param.Type.INPUT)
        public static final String TITLE = AlarmService.ID + ".TITLE";
        /**
         * This service never starts the player intent itself; it only forwards it to
         * AlarmActivity.
         */
        @Param(dataTypes = Intent.class, type = Param.Type.INPUT, required = true)
        public static final String PLAYER_SERVICE_INTENT = AlarmService.ID + ".PLAYER_SERVICE_INTENT";
    }

    public static class IntentBuilder extends WakeLockService.IntentBuilder {
        @NonNull
        public static IntentBuilder newAlarm(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_ALARM, null);
        }

        @NonNull
        public static IntentBuilder newAlarmTerminator(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_CANCEL_ALARM, null);
        }

        private IntentBuilder(@NonNull Context context, @Nullable String action, @Nullable Uri uri) {
            super(context, AlarmService.class, action, uri);
            setAutoBuildUriForPendingIntent(true);
        }

        /**
         * The unchecked cast to T lets chained calls return a subclass type; a caller that picks a
         * T this builder is not gets a ClassCastException at the assignment.
         */
        @NonNull
        public <T extends IntentBuilder> T setId(String id) {
            getIntent().putExtra(Input.ID, id);
            return (T) this;
        }

        @NonNull
        public <T extends IntentBuilder> T setIconUri(Uri iconUri) {
            getIntent().putExtra(Input.ICON_URI, iconUri);
            return (T) this;
        }

        @NonNull
        public <T extends IntentBuilder> T setTitle(CharSequence title) {
            getIntent().putExtra(Input.TITLE, title);
            return (T) this;
        }

        @NonNull
        public <T extends IntentBuilder> T setPlayerServiceIntent(Intent playerServiceIntent) {
            getIntent().putExtra(Input.PLAYER_SERVICE_INTENT, playerServiceIntent);
            return (T) this;
        }
    }

    /**
     * Lets a cancel command, which arrives as its own start request, find the running handler;
     * null while no handler is running.
     */
    private final AtomicReference<Alarm> alarm = new AtomicReference<>();

    public AlarmService() {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent goes to the base class untouched.
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        if (ACTION_ALARM.equals(action)) {
            // START_NOT_STICKY keeps the system from recreating the service for this intent if the
            // process is killed.
            executeCommand(new Alarm(intent, flags, startId));

            return START_NOT_STICKY;
        }

        if (ACTION_CANCEL_ALARM.equals(action)) {
            // With no running handler the cancel is a no-op; otherwise it goes to whichever
            // handler last stored itself in the reference.
            final Alarm alarm = AlarmService.this.alarm.get();
            if (alarm != null) alarm.cancel();

            return START_NOT_STICKY;
        }

        /* Unknown action. */
        return super.onStartCommand(intent, flags, startId);
    } // onStartCommand()

    /** Alarm handler. */
    private class Alarm extends CommandHandler {

        private static final String ID = "c62d5703-e00b77d8-4157f066-dcf5f5aa.Alarm";
        private static final String NOTIFICATION_TAG = ID;

        /** See {@link #fetchLogo()}. */
        private DataSource<CloseableReference<CloseableImage>> iconDataSource;
        /**
         * Written from the image pipeline callback and read by the polling loop in run(), hence
         * atomic.
         */
        private final AtomicReference<Bitmap> bmpLargeIcon = new AtomicReference<>();
        /**
         * Set only by playSound and cleared only by stopSound.
         */
        private MediaPlayer mediaPlayer;

        public Alarm(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }

        @Override
        public void run() {
            Log.i("RUY_1E4320CA_19", ID + " -> run()");

            try {
                // Published first so a cancel command can reach this handler even while setup
                // below is still running.
                AlarmService.this.alarm.set(this);

                // Raises STREAM_MUSIC, the same stream playSound switches the ringtone to.
                AudioEffects.setMaxVolume(getContext(), AudioManager.STREAM_MUSIC);

                // Returns at once; if the bitmap has not arrived yet, the first notification falls
                // back to the launcher icon.
                fetchLogo();
                // Only this first call opens AlarmActivity; the re-post in the loop passes false
                // so the activity is not started twice.
                showNotificationAndAlarmActivity(true);

                playSound();

                final long startTime = System.currentTimeMillis();
                boolean showedAgainWithNewIcon = false;
                while (!isInterrupted() && !isCancelled()) {
                    // 5 * 60 * 1000 = 300000 ms; Math.abs makes a clock jump of more than five
                    // minutes in either direction end the loop too.
                    if (Math.abs(System.currentTimeMillis() - startTime) > 5 * 60 * 1000) {
                        /* Time out. */
                        break;
                    }
                    try {
                        Thread.sleep(50);
                        // The flag limits the re-post to once; any later change of the icon is not
                        // shown.
                        if (!showedAgainWithNewIcon && bmpLargeIcon.get() != null) {
                            showNotificationAndAlarmActivity(false);
                            showedAgainWithNewIcon = true;
                        }
                    } catch (InterruptedException e) {
                        Log.e("RUY_1E4320CA_19", e.getMessage(), e);
                        // An interrupt is treated as a cancel; returning here still runs the
                        // finally cleanup.
                        cancel();
                        return;
                    }
                } // while
            } catch (Throwable e) {
                // Any failure during setup or the loop is logged and falls through to cleanup, so
                // sound and foreground state end with the handler.
                Log.e("RUY_1E4320CA_19", e.getMessage(), e); // just log
            } finally {
                Run.run(() -> {
                    if (iconDataSource != null) iconDataSource.close();
                    // The reference is cleared before recycling, so no later reader gets a
                    // recycled bitmap.
                    final Bitmap bmp = bmpLargeIcon.get();
                    bmpLargeIcon.set(null);
                    if (bmp != null) bmp.recycle();
                });

                stopSound();
                cancelNotification();
                alarm.set(null);
                if (isFinished()) sendPostPendingIntents();
            }
        } // run()

        /**
         * Shows the alarm notification in foreground.
         *
         * @param showAlarmActivity set {@code true} to also start the alarm activity.
         */
        private void showNotificationAndAlarmActivity(boolean showAlarmActivity) {
            final Bitmap bmpLargeIcon = Alarm.this.bmpLargeIcon.get();
            // The launcher bitmap is decoded only when no fetched icon exists, and the finally
            // below recycles it once the notification is built.
            final Bitmap bmpDefaultLargeIcon = bmpLargeIcon == null
                    ? BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)
                    : null;
            final CharSequence title = getIntent().getCharSequenceExtra(Input.TITLE);
            // Also the notification's delete intent, so dismissing the notification sends
            // ACTION_CANCEL_ALARM and stops this alarm.
            final PendingIntent piCancel = AlarmService.IntentBuilder.newAlarmTerminator(getContext())
                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            final ActivityWithFragments.IntentBuilder alarmActivityBuilder
                    = new ActivityWithFragments.IntentBuilder(getContext(), AlarmActivity.class).makeRestartTask();
            // Forwards the alarm id, title, icon URI and player intent from this handler's own
            // intent to the activity.
            alarmActivityBuilder.getIntent().putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.ID", getIntent().getStringExtra(Input.ID))
                    .putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.ALARM_MESSAGE", title)
                    .putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.LOGO_URI", (Uri) getIntent().getParcelableExtra(Input.ICON_URI))
                    .putExtra("e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity.PLAYER_SERVICE_INTENT", (Intent) getIntent().getParcelableExtra(Input.PLAYER_SERVICE_INTENT));
            if (showAlarmActivity) alarmActivityBuilder.start();
            // The same activity intent becomes the tap target, so tapping the notification reopens
            // the alarm screen.
            final PendingIntent piContent = PendingIntent.getActivity(getContext(), 0, alarmActivityBuilder.build(),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            final NotificationManager notifMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            try {
                // Notification channels exist only from Android O; creating an already existing
                // channel again does not add a second one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                    notifMan.createNotificationChannel(notificationChannel);
                }
                final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext(), NOTIFICATION_CHANNEL_ID)
                        .setTicker(title)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(title)
                        .setSmallIcon(R.drawable.ic__stat__main)
                        .setLargeIcon(bmpLargeIcon != null ? bmpLargeIcon : bmpDefaultLargeIcon)
                        .setWhen(System.currentTimeMillis())
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .setContentIntent(piContent)
                        .setDeleteIntent(piCancel)
                        .setAutoCancel(true)
                        .setShowWhen(false)
                        .setVisibility(Notification.VISIBILITY_PUBLIC);
                // The fixed id 4 makes the second call replace the first notification instead of
                // posting another.
                startForeground(4, notificationBuilder.build());
            } finally {
                if (bmpDefaultLargeIcon != null) bmpDefaultLargeIcon.recycle();
            }
        }

        /** Loads the icon asynchronously into {@link #bmpLargeIcon}. */
        private void fetchLogo() {
            final Uri iconUri = getIntent().getParcelableExtra(Input.ICON_URI);
            if (iconUri != null) {
                // Decoded at the notification large-icon size, not at full resolution.
                final int iconSize = getResources().getDimensionPixelSize(R.dimen.notification__large_icon__size);

                final ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(iconUri)
                        .setResizeOptions(new ResizeOptions(iconSize, iconSize))
                        .build();
                iconDataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
                iconDataSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    public void onNewResultImpl(Bitmap bmp) {
                        try {
                            // A result arriving after the handler finished or was cancelled is
                            // dropped, so nothing is stored after cleanup.
                            if (!isFinished() && !isCancelled()) {
                                // The pipeline's bitmap belongs to the data source closed just
                                // below, so a copy is kept instead.
                                if (bmp != null) bmpLargeIcon.set(bmp.copy(bmp.getConfig(), false));
                            }
                        } finally {
                            // Cleared before closing so run's finally does not close the same data
                            // source again.
                            final DataSource<CloseableReference<CloseableImage>> ds = iconDataSource;
                            iconDataSource = null;
                            if (ds != null) Run.run(() -> ds.close());
                        }
                    }

                    @Override
                    public void onFailureImpl(DataSource dataSource) {
                        final DataSource<CloseableReference<CloseableImage>> ds = iconDataSource;
                        iconDataSource = null;
                        if (ds != null) Run.run(() -> ds.close());
                    }
                }, CallerThreadExecutor.getInstance());
            }
        } // fetchLogo()

        private void cancelNotification() {
            // Passing true also removes the notification.
            stopForeground(true);
        }

        private void playSound() {
            // Uses the user's default alarm ringtone, looped on the music stream whose volume
            // run() raised to maximum. create() returns the player already prepared, or null when
            // it can't play the ringtone; without a ringtone the alarm goes on silently.
            final Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_ALARM);
            final MediaPlayer mp = mediaPlayer = ringtoneUri != null ? MediaPlayer.create(getContext(), ringtoneUri) : null;
            if (mp != null) {
                try {
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.setLooping(true);
                    mp.start();
                } catch (Throwable t) {
                    Log.e("RUY_1E4320CA_19", t.getMessage(), t);
                }
            }
        } // playSound()

        private void stopSound() {
            try {
                // The field is cleared before release, so a second call finds null and does
                // nothing.
                final MediaPlayer mp = mediaPlayer;
                mediaPlayer = null;

                if (mp != null) mp.release();
            } catch (Throwable t) {
                Log.e("RUY_1E4320CA_19", t.getMessage(), t);
            }
        }
    } // class Alarm
}
