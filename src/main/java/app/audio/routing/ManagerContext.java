package app.audio.routing;

import android.content.Context;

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
}
