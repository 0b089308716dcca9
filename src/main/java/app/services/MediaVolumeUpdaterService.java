/*
 * Raises or lowers the music stream volume by one step per command and shows the system volume UI,
 * for the two actions built through IntentBuilder. shouldUseWakeLock returns false, so these
 * commands run without a wake lock; any other action, or a null intent, goes to the base class.
 */
package app.services;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import haibison.android.underdogs.NonNull;
import haibison.android.underdogs.Nullable;
import haibison.android.wls.WakeLockService;

public class MediaVolumeUpdaterService extends WakeLockService {

    private static final String CLASSNAME = MediaVolumeUpdaterService.class.getName();
    public static final String ACTION_ADJUST_MEDIA_VOLUME_UP = CLASSNAME + ".ADJUST_MEDIA_VOLUME_UP";
    public static final String ACTION_ADJUST_MEDIA_VOLUME_DOWN = CLASSNAME + ".ADJUST_MEDIA_VOLUME_DOWN";

    @Override
    protected boolean shouldUseWakeLock() {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        if (ACTION_ADJUST_MEDIA_VOLUME_UP.equals(action) || ACTION_ADJUST_MEDIA_VOLUME_DOWN.equals(action)) {
            // The lambda captures the action and decides inside it whether to raise or lower.
            executeCommand(() -> {
                final AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        ACTION_ADJUST_MEDIA_VOLUME_UP.equals(action) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
            });

            // START_NOT_STICKY keeps a killed process from replaying the volume change.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public static class IntentBuilder extends WakeLockService.IntentBuilder {
        /**
         * A fixed base URI; each factory appends its action as a path segment, giving the raise
         * and lower intents distinct data URIs.
         */
        private static final Uri DUMMY_URI = new Uri.Builder().authority("offline.freeradio.Mali").appendPath(CLASSNAME).build();

        @NonNull
        public static IntentBuilder newMediaVolumeRaiser(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_ADJUST_MEDIA_VOLUME_UP,
                    DUMMY_URI.buildUpon().appendPath(ACTION_ADJUST_MEDIA_VOLUME_UP).build());
        }

        @NonNull
        public static IntentBuilder newMediaVolumeLower(@NonNull Context context) {
            return new IntentBuilder(context, ACTION_ADJUST_MEDIA_VOLUME_DOWN,
                    DUMMY_URI.buildUpon().appendPath(ACTION_ADJUST_MEDIA_VOLUME_DOWN).build());
        }

        private IntentBuilder(@NonNull Context context, @NonNull String action, @Nullable Uri uri) {
            super(context, MediaVolumeUpdaterService.class, action, uri);
        }
    }
}
