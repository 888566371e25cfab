/*
 * Each instance writes to the SnackBarUtil passed at construction. The flag follows every bar the
 * callback is added to, so if it is added to several bars, any of them can change it.
 */
package app.ui.status;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * Keeps isSnackBarShown up to date for isDismissable. onDismissed clears it and onShown sets it.
 */
public final class SnackbarCallback extends BaseTransientBottomBar.BaseCallback<Snackbar> {
    public final SnackBarUtil snackBarUtil;

    public SnackbarCallback(SnackBarUtil snackBarUtil) {
        this.snackBarUtil = snackBarUtil;
    }

    @Override
    public void onDismissed(Snackbar snackbar, int i) {
        this.snackBarUtil.isSnackBarShown = false;
    }

    @Override
    public void onShown(Snackbar obj) {
        Snackbar snackbar = (Snackbar) obj;
        this.snackBarUtil.isSnackBarShown = true;
    }
}
