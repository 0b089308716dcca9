/*
 * Small working replacement, written from its callers, for the haibison libraries' WakeLockService,
 * which this source does not hold. It runs commands off the main thread, each under a partial wake
 * lock unless shouldUseWakeLock() says no, and stops itself when its last command ends or when it
 * gets a start command that it does not know.
 */
package haibison.android.wls;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WakeLockService extends Service {

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Commands not ended yet. Changed on the main thread only. */
    private int runningCommands;

    /** Holds a partial wake lock for the given time. */
    public static void acquirePartialWakeLock(Context context, String tag, long millis) {
        ((PowerManager) context.getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag).acquire(millis);
    }

    protected boolean shouldUseWakeLock() {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* Unknown command. */
        if (runningCommands == 0) stopSelf();
        return START_NOT_STICKY;
    }

    /** Runs the command off the main thread. Call it from the main thread. */
    protected void executeCommand(Runnable command) {
        if (command instanceof CommandHandler) ((CommandHandler) command).service = this;
        final PowerManager.WakeLock wakeLock = shouldUseWakeLock()
                ? ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName())
                : null;
        if (wakeLock != null) wakeLock.acquire();
        runningCommands++;
        executor.execute(() -> {
            try {
                command.run();
            } finally {
                if (command instanceof CommandHandler) ((CommandHandler) command).finished = true;
                if (wakeLock != null) wakeLock.release();
                handler.post(() -> {
                    if (--runningCommands == 0) stopSelf();
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        // Interrupts the commands that still run.
        executor.shutdownNow();
        super.onDestroy();
    }

    public static class IntentBuilder {

        private final Context context;
        private final Intent intent;
        private boolean autoBuildUriForPendingIntent;

        public IntentBuilder(Context context, Class<? extends WakeLockService> serviceClass, String action, Uri uri) {
            this.context = context;
            intent = new Intent(context, serviceClass).setAction(action).setData(uri);
        }

        public Intent getIntent() {
            return intent;
        }

        /**
         * @param auto {@code true} to give each pending intent a data URI made from its intent, so
         *             that pending intents with other extras stay apart.
         */
        public void setAutoBuildUriForPendingIntent(boolean auto) {
            autoBuildUriForPendingIntent = auto;
        }

        public PendingIntent buildPendingIntent(int requestCode, int flags) {
            final Intent intent = new Intent(this.intent);
            if (autoBuildUriForPendingIntent) intent.setData(Uri.fromParts("wls", this.intent.toUri(0), null));
            return PendingIntent.getService(context, requestCode, intent, flags);
        }

        /** Starts the service as a foreground service. */
        public void startForeground() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
        }
    }
}
