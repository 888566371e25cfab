/*
 * Watches the accessory state reported by the radio's accessory controller and hands a debounced
 * connected flag (1 or 0) to the registered listener. The constructor creates the shared provider
 * on first use, registers an AListener and asks for the current accessory type, so the query's
 * answer and later unsolicited reports both end in unsolAccState. That method stores the new value
 * and reschedules a one-second runnable on the main thread, so a burst of reports collapses into
 * one publish of the last value. The listener is cast to CallAudioManager when published, so it
 * must be one and must be set before the first report settles.
 */
package com.milalia.eptt.android.common.hytera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.base.StatefulDevice;
import app.audio.callroute.CallAudioManager;

import app.protocol.ProtocolException2;
import app.protocol.parcel.Int4Parcel;

import vendor.radio.dspaccess.DspAccess;
import app.mirimex.listener.AccController;
import app.mirimex.listener.AccProvider;
import app.mirimex.listener.AccStateListener;
import app.mirimex.listener.CommonAccController;
import app.mirimex.listener.CommonAccProvider;

import com.milalia.eptt.jcommon.Debugger;

public class HyteraAccessoryMonitor implements StatefulDevice {

    private static final String TAG = "HAM";

    private AccController manager;

    private StatefulDevice.StateListener listener;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Latest value from the accessory, waiting to be published; only the runnable copies it into
     * state, so getState lags a report by at least one second.
     */
    private int unpublishedState = 0;
    private int state = 0;

    private Runnable rsmConnectedRunnable = new Runnable() {
        @Override
        public void run() {
            // Only a value that differs from the published one reaches the listener, so repeated
            // identical reports cause no callback and the flag passed on is always true.
            final boolean changed = unpublishedState != state;
            Debugger.i(TAG, "Inform listener: change=" + changed);
            if (changed) {
                state = unpublishedState;
                ((CallAudioManager) listener).onStateChanged(state, changed);
            }
        }
    };

    public HyteraAccessoryMonitor(final Context context) throws ProtocolException2
    {
        Debugger.i(TAG, "Setup HyteraAccessoryMonitor");
        // Lazily create the shared accessory provider.
        if (DspAccess.provider == null) {
            // Checked again under the lock so two monitors built at once still end up sharing one
            // provider.
            synchronized (AccProvider.class) {
                if (DspAccess.provider == null) {
                    DspAccess.provider = new CommonAccProvider(context);
                }
            }
        }
        manager = DspAccess.provider.getController();
        final AListener aListener = new AListener();
        ((CommonAccController) manager).register(aListener);
        ((CommonAccController) manager).queryAccType();
    }

    @Override
    public void setListener(final StateListener listener) {
        this.listener = listener;
    }

    @Override
    public int getState() {
        return state;
    }

    public boolean hasMicrophone() {
        return true;
    }

    public final class AListener implements AccStateListener {
        private AListener() {
        }

        public void HRCPP_NB_ACC_TransparentDataWithAP(int channel, int type, byte[] bytes) {
        }

        public void unsolAccState(Int4Parcel cInt4PracelBean) {
            Debugger.i(TAG, "unsolAccState: cInt4PracelBean=" + cInt4PracelBean.toString());

            // Only the triple int1=0, int2=1, int3=0 counts as connected (1); any other
            // combination, such as 0/0/0 or 1/1/0, gives 0.
            unpublishedState = (cInt4PracelBean.int1 == 0 && cInt4PracelBean.int2 == 1 && cInt4PracelBean.int3 == 0) ? 1 : 0;

            // Removing before posting restarts the delay: reports at 0 ms and 400 ms produce a
            // single run at 1400 ms that publishes the second value.
            handler.removeCallbacks(rsmConnectedRunnable);
            handler.postDelayed(rsmConnectedRunnable, 1000);
        }

        /**
         * The answer to queryAccType is handled exactly like an unsolicited report.
         */
        public void getCurrentAccTypeAck(int result, Int4Parcel cInt4PracelBean) {
            unsolAccState(cInt4PracelBean);
        }
    }
}
