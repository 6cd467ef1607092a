/*
 * Holds one shared instance that, once init() has stored the application context, sends a bare
 * intent carrying only the given action.
 */
package com.belnenex.mirror.s;

import android.content.Context;
import android.content.Intent;

// Reports the decoder's state to the app as broadcasts
public class StatusBroadcaster {
    private static final StatusBroadcaster instance = new StatusBroadcaster();
    private Context context;

    public static StatusBroadcaster getInstance() {
        return instance;
    }

    public void init(Context context) {
        // The application context is kept instead of the one passed in, so the long-lived
        // singleton does not hold a shorter-lived context; send() before init() has no context to
        // use.
        this.context = context.getApplicationContext();
    }

    public void send(String action) {
        context.sendBroadcast(new Intent(action));
    }
}
