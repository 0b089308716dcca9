package app;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;

import haibison.android.go.Go;

/**
 * The application.
 */
public class App extends Application {

    /**
     * Makes a logger for the given caller.
     *
     * @param name the caller's name, shown in each log line.
     * @return the logger.
     */
    public static Go newGo(String name) {
        return new Go(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AlarmService fetches its notification logo through Fresco's image pipeline.
        Fresco.initialize(this);
    }
}
