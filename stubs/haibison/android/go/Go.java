/*
 * Small working replacement, written from its callers, for the Go logger of the haibison libraries,
 * which this source does not hold. It logs at info level, naming the caller given to App.newGo().
 */
package haibison.android.go;

import android.util.Log;

public class Go {

    private final String name;

    public Go(String name) {
        this.name = name;
    }

    public void i(String msg) {
        Log.i(name, msg);
    }
}
