package app.ui.observers;

import androidx.lifecycle.Observer;

import app.call.events.ErrorEvent;

import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Logs every error event and records its code on the activity before dispatching it.
 */
public final class ErrorEventObserver<T> implements Observer {
    public final PttActivity activity;

    public ErrorEventObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        ErrorEvent errorEvent = (ErrorEvent) o;
        StringBuilder sb = new StringBuilder();
        sb.append("errorEvent e=");
        sb.append(ErrorCode.getName(errorEvent.error));
        sb.append(" (");
        sb.append(errorEvent.error);
        sb.append("), x=");
        sb.append(errorEvent.extra);
        Debugger.e("PTT", sb.toString());
        PttActivity target = this.activity;
        int error = errorEvent.error;
        // The code is stored even for Integer.MIN_VALUE, so lastErrorCode can hold that value
        // although it is never passed to showErrorDialog.
        target.setLastErrorCode(error);
        // Integer.MIN_VALUE skips handling; only other codes reach showErrorDialog.
        if (error != Integer.MIN_VALUE) {
            target.showErrorDialog(error, errorEvent.extra);
        }
    }
}
