package app.ui.status;

import com.google.android.material.snackbar.Snackbar;

/**
 * Keeps isSnackBarShown up to date for isDismissable. a clears it and b sets it.
 */
public final class SnackbarCallback extends Snackbar.b_2 {
    public final SnackBarUtil snackBarUtil;

    public SnackbarCallback(SnackBarUtil snackBarUtil) {
        this.snackBarUtil = snackBarUtil;
    }

    @Override
    public void a(Object snackbar, int i) {
        this.snackBarUtil.isSnackBarShown = false;
    }

    @Override
    public void b(Object obj) {
        Snackbar snackbar = (Snackbar) obj;
        this.snackBarUtil.isSnackBarShown = true;
    }
}
