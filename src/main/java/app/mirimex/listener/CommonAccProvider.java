/*
 * Builds one CommonAccController per provider from the stored context on the first getController
 * call and returns it from then on.
 */
package app.mirimex.listener;

import android.content.Context;

import app.protocol.ProtocolException2;

/**
 * Lazily creates the shared CommonAccController.
 */
public class CommonAccProvider implements AccProvider {
    public Context context = null;
    public AccController controller = null;

    public CommonAccProvider(Context context) {
        this.context = context;
    }

    @Override
    public AccController getController() throws ProtocolException2 {
        // The second null check inside the lock stops two threads that both saw null from each
        // building a controller.
        if(controller == null) {
            synchronized (CommonAccController.class) {
                if(controller == null) {
                    controller = new CommonAccController(context);
                }
            }
        }
        return controller;
    }

}
