/*
 * Controller built on MiriMexBase that registers its own CommonAccListener with the
 * CommonAccManager and keeps the caller's AccStateListener.
 */
package app.mirimex.listener;

import android.content.Context;
import android.dsp.proxy.CommonAccManagerListener;

import app.mirimex.MiriMexBase;
import app.protocol.ProtocolException2;

public class CommonAccController extends MiriMexBase implements AccController {
    public AccStateListener listener = null;
    public CommonAccManagerListener managerListener = new CommonAccListener();

    public CommonAccController(Context context) throws ProtocolException2 {
        super(context);

    }

    /**
     * Without a manager, nothing is stored or registered.
     */
    public void register(AccStateListener listener) throws ProtocolException2 {
        if (commonAccManager != null) {
            this.listener = listener;
            commonAccManager.registerListener(managerListener);
        }
    }

    /**
     * Queries only when a manager exists and register has stored a listener.
     */
    public void queryAccType() {
        if (commonAccManager != null && listener != null) {
           // the returned type is not used here
           commonAccManager.getCurrentAccType();
        }
    }

}
