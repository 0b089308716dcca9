/*
 * Small working replacement, written from its callers, for the haibison libraries' activity base
 * class and its intent builder, which this source does not hold.
 */
package haibison.android.fad7;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityWithFragments extends Activity {

    public static class IntentBuilder {

        private final Context context;
        private final Intent intent;

        public IntentBuilder(Context context, Class<? extends Activity> activityClass) {
            this.context = context;
            intent = new Intent(context, activityClass);
        }

        public Intent getIntent() {
            return intent;
        }

        /** Starts the activity in a new task that clears the old one. */
        public IntentBuilder makeRestartTask() {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return this;
        }

        public Intent build() {
            return new Intent(intent);
        }

        public void start() {
            context.startActivity(build());
        }
    }
}
