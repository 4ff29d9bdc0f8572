/*
 * Base for a broadcast receiver that registers itself on the application context for the single
 * action given to its constructor; register and unregister are both guarded, so repeated calls do
 * nothing.
 */
package ru.ixrevia.transport.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class SelfDirectedBroadcastReceiver extends BroadcastReceiver {

    protected final Context appContext;
    protected final String[] actions;
    /**
     * Written only under the instance lock, but volatile so isRegistered can read it without
     * locking.
     */
    private volatile boolean registered;

    public SelfDirectedBroadcastReceiver(Context context, String action) {
        this.appContext = context.getApplicationContext();
        this.actions = new String[]{action};
    }

    public boolean isRegistered() {
        return registered;
    }

    public synchronized void register() {
        if (registered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        appContext.registerReceiver(this, filter);
        registered = true;
    }

    public synchronized void unregister() {
        if (registered) {
            try {
                // Android throws IllegalArgumentException for a receiver it does not know; the
                // flag is cleared either way.
                appContext.unregisterReceiver(this);
            } catch (IllegalArgumentException ignore) {
            }
            registered = false;
        }
    }
}
