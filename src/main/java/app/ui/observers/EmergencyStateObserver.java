/*
 * Dismisses the active snackbar when the emergency reason string equals the STARTED or CANCELED
 * reason. Any other value leaves the snackbar alone.
 */
package app.ui.observers;

import androidx.lifecycle.Observer;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.android.viewmodel.CallViewModel;

import app.ui.status.SnackBarUtil;

import kotlin.jvm.internal.Intrinsics;

public final class EmergencyStateObserver<T> implements Observer {
    public final PttActivity activity;

    public EmergencyStateObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        final String it = (String) o;
        if (Intrinsics.areEqual(it, CallViewModel.EmergencyReason.STARTED.getReason()) || Intrinsics.areEqual(it, CallViewModel.EmergencyReason.CANCELED.getReason())) {
            final SnackBarUtil snackBarUtil = this.activity.getSnackBarUtil();
            // Acts only when the util reports an active snackbar; otherwise the stored reference
            // is not touched.
            if (snackBarUtil.isSnackBarActive) {
                final BaseTransientBottomBar snackBar = snackBarUtil.snackBar;
                if (snackBar != null) {
                    snackBar.dismiss();
                }
                // The reference is dropped even when it was already null, so later code finds no
                // snackbar to reuse.
                snackBarUtil.snackBar = null;
            }
        }
    }
}
