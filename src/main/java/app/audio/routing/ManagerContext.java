package app.audio.routing;

import android.content.Context;
import android.content.Intent;

import com.milalia.eptt.jcommon.Debugger;

/**
 * Plain holder pairing a context with its service host; both fields are public and can be changed.
 */
public class ManagerContext {

    public Context context;
    public CoreServiceManager manager;

    public ManagerContext(Context context, CoreServiceManager manager) {
        this.context = context;
        this.manager = manager;
    }

    /**
     * The service's centralized intent handling. The service is only started with plain intents
     * (no action or extras), so an intent is logged and needs no further handling.
     */
    public void handleIntent(Intent intent) {
        Debugger.i("ESCSERV", "handleIntent: " + intent.getAction());
    }
}
