/*
 * Base class whose constructor calls init, which looks up the "dsp_service" system service and
 * gets its CommonAccManager. Both managers and the context are kept for subclasses.
 */
package app.mirimex;

import android.content.Context;
import android.dsp.proxy.CommonAccManager;
import android.dsp.proxy.DspManager;
import android.util.Log;

import app.protocol.ProtocolException2;

public abstract class MiriMexBase {
    public DspManager dspManager = null;
    public CommonAccManager commonAccManager = null;
    public Context context = null;

    public MiriMexBase(Context context) throws ProtocolException2 {
        this.context = context;
        init();
    }

    public void init() throws ProtocolException2 {
        // Each lookup is skipped when its field is already set, so calling init again keeps the
        // existing managers.
        if (null == dspManager) {
            dspManager = (DspManager) context.getSystemService("dsp_service");
        }

        if (null == commonAccManager) {
            commonAccManager = dspManager.getCommonAccManager();
        }
        Log.i("SDK", "init CommonAccManager");
    }
}
