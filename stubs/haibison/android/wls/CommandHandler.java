/*
 * Small working replacement, written from its callers, for the haibison libraries' CommandHandler,
 * which this source does not hold: a command that a WakeLockService runs for one start command.
 */
package haibison.android.wls;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public abstract class CommandHandler implements Runnable {

    /** Optional: the pending intents to send after the command has finished. */
    public static final String EXTRA_POST_PENDING_INTENTS = CommandHandler.class.getName() + ".POST_PENDING_INTENTS";

    private final Intent intent;
    /** Set by WakeLockService before it runs this command. */
    volatile WakeLockService service;
    volatile boolean finished;
    private volatile boolean cancelled;

    public CommandHandler(Intent intent, int flags, int startId) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    /** The service that runs this command. */
    public Context getContext() {
        return service;
    }

    public boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** True once the command has ended. */
    public boolean isFinished() {
        return finished;
    }

    public void sendPostPendingIntents() {
        final ArrayList<PendingIntent> pendingIntents = intent.getParcelableArrayListExtra(EXTRA_POST_PENDING_INTENTS);
        if (pendingIntents != null) for (final PendingIntent pi : pendingIntents) try {
            pi.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e(CommandHandler.class.getName(), e.getMessage(), e);
        }
    }
}
