package app.utils;

import android.util.Log;

import haibison.android.underdogs.NonNull;

/**
 * Runs code whose failure must not reach the caller.
 */
public final class Run {

    private Run() {}

    /**
     * Runs the given code. What it throws is logged and goes no further.
     */
    public static void run(@NonNull Runnable code) {
        try {
            code.run();
        } catch (Throwable t) {
            Log.e("RUY_1E4320CA_19", t.getMessage(), t);
        }
    }
}
