/*
 * Runs as a sticky, unbound started service whose only work is in onTaskRemoved: when the user
 * removes the app's task, it stores -1 as the last working radio region id and stops itself.
 * START_STICKY asks the system to recreate the service after its process is killed, so it keeps
 * watching for task removal.
 */
package app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.utils.AppSettings;

/**
 * Sticky service that resets the user's last working radio region when the app's task is removed.
 */
public final class MonitorService extends Service {

    private static final String ID = "ae39a72d-a42c98ed-5f995c22-af785236.MonitorService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("RUY_1E4320CA_19", ID + "::onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("RUY_1E4320CA_19", ID + "::onStartCommand()");

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("RUY_1E4320CA_19", ID + "::onTaskRemoved()");
        AppSettings.setUserLastWorkingRadioRegionId(this, -1);
        // Stopping right after the reset ends the service until something starts it again.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("RUY_1E4320CA_19", ID + "::onDestroy()");
    }
}
