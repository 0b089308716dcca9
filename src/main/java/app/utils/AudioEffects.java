package app.utils;

import android.content.Context;
import android.media.AudioManager;

import haibison.android.underdogs.NonNull;

/**
 * Audio utilities.
 */
public final class AudioEffects {

    private AudioEffects() {}

    /**
     * Sets a stream to its maximum volume.
     *
     * @param stream one of the {@code AudioManager.STREAM_*} streams.
     */
    public static void setMaxVolume(@NonNull Context context, int stream) {
        final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(stream, am.getStreamMaxVolume(stream), 0);
    }
}
