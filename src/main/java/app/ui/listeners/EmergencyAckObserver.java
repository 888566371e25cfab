/*
 * Reacts to a change in emergency acknowledgement during a call. It records the new flag on the
 * in-call fragment, refreshes the emergency display, and then refreshes the call controls from the
 * stored flag when a call is current.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.InCallScreenFragment;
import com.milalia.eptt.jcommon.Debugger;

import app.audio.routing.CallItem;

public final class EmergencyAckObserver<T> implements Observer {
        public final InCallScreenFragment fragment;

        public EmergencyAckObserver(InCallScreenFragment inCallScreenFragment) {
            this.fragment = inCallScreenFragment;
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(Object obj) {
            Boolean bool = (Boolean) obj;
            Debugger.i("ICSF", "observeEmgCallAck : the emg ack status is " + bool);
            InCallScreenFragment inCallScreenFragment = this.fragment;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bool, "emgAck");
            inCallScreenFragment.isEmergencyAcknowledged = bool.booleanValue();
            InCallScreenFragment inCallScreenFragment2 = this.fragment;
            // Emergency is always passed as active here; only the acknowledged flag varies with
            // the emitted value.
            inCallScreenFragment2.updateEmergencyState(true, inCallScreenFragment2.isEmergencyAcknowledged);
            InCallScreenFragment inCallScreenFragment3 = this.fragment;
            CallItem callItem = inCallScreenFragment3.currentCall;
            // With no current call the controls are left as they are, but the emergency display
            // above has still been refreshed.
            if (callItem != null) {
                inCallScreenFragment3.updateCallControls(callItem, inCallScreenFragment3.isEmergencyAcknowledged);
            }
        }
    }
