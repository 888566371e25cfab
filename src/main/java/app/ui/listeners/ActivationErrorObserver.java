/*
 * Logs each activation error with the readable name from ErrorCode.getName and its extra value,
 * then sets the fragment's allowActivation flag to true.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.call.events.ErrorEvent;
import com.milalia.eptt.android.fragment.ActivationFragment;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.jcommon.Debugger;

public final class ActivationErrorObserver<T> implements Observer<ErrorEvent> {
    public final ActivationFragment fragment;

    public ActivationErrorObserver(ActivationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(final ErrorEvent errorEvent) {
        Debugger.e("ACF", "error e=" + ErrorCode.getName(errorEvent.error) + " x=" + errorEvent.extra);
        // The flag is set after every error event, whatever its code.
        fragment.allowActivation = true;
    }
}
