/*
 * Stand-in for the larger app's radio channel updater, which this source does not hold. It logs
 * what it was asked to do, with the values set on it, and stops.
 */
package app.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import haibison.android.wls.WakeLockService;

public class RadioChannelsUpdaterService extends WakeLockService {

    private static final String CLASSNAME = RadioChannelsUpdaterService.class.getName();
    public static final String ACTION_UPDATE_ALL_REGIONS = CLASSNAME + ".UPDATE_ALL_REGIONS";
    public static final String EXTRA_ALWAYS_UPDATE_FROM_SERVER = CLASSNAME + ".ALWAYS_UPDATE_FROM_SERVER";
    public static final String EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS = CLASSNAME + ".UPDATE_ON_ALL_AVAILABLE_NETWORKS";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_UPDATE_ALL_REGIONS.equals(intent.getAction())) return super.onStartCommand(intent, flags, startId);

        Log.i(CLASSNAME, "Update all regions: always from server = " + intent.getBooleanExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, false)
                + ", on all available networks = " + intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, false));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        public static IntentBuilder newAllRegionsUpdater(Context context) {
            return new IntentBuilder(context);
        }

        private IntentBuilder(Context context) {
            super(context, RadioChannelsUpdaterService.class, ACTION_UPDATE_ALL_REGIONS, null);
        }

        public IntentBuilder setAlwaysUpdateFromServer(boolean value) {
            getIntent().putExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, value);
            return this;
        }

        public IntentBuilder setUpdateOnAllAvailableNetworks(boolean value) {
            getIntent().putExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, value);
            return this;
        }
    }
}
