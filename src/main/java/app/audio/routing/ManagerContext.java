package app.audio.routing;

import android.content.Context;

/**
 * Plain holder pairing a context with its service host; both fields are public and can be changed.
 */
public class ManagerContext {

    public Context context;
    public ServiceHost manager;

    public ManagerContext(Context context, ServiceHost manager) {
        this.context = context;
        this.manager = manager;
    }
}
