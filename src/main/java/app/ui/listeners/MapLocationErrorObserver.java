/*
 * Logs each location error event with its code and extra value. For any code other than -1 it
 * shows an alert dialog, titled from the error wrapper for that code and filled with its
 * description, both resolved with the fragment's context.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.error.text.ErrorTextKt;
import com.bluebirdcorp.eptt.android.R;
import app.call.events.ErrorEvent;
import com.milalia.eptt.android.di.base.BaseFragment;
import com.milalia.eptt.android.fragment.MapFragment;
import com.milalia.eptt.jcommon.Debugger;

public final class MapLocationErrorObserver<T> implements Observer {

    public final MapFragment fragment;

    @Override
    public void onChanged(Object o) {
        ErrorEvent errorEvent2 = (ErrorEvent) o;
        Debugger.w("MF", "error e=" + errorEvent2.error + ", x=" + errorEvent2.extra);
        // Events with code -1 are logged above but produce no dialog.
        if (!(errorEvent2.error == -1)) {
            MapFragment fragment = this.fragment;
            fragment.showAlertDialog(ErrorTextKt.getErrorWrapper(fragment.getContext(), errorEvent2.error).string, ErrorTextKt.getErrorDescription(this.fragment.getContext(), errorEvent2.error),
                    "TAG_LOCATION_MANAGEMENT_FAILURE");
        }
    }

    public MapLocationErrorObserver(MapFragment fragment) {
        this.fragment = fragment;
    }
}
