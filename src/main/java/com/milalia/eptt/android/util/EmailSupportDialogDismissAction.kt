/*
 * When invoked, tells the wrapped call controller that the alert was dismissed.
 */
package com.milalia.eptt.android.util

import app.ui.status.SnackBarUtil

class EmailSupportDialogDismissAction(
    private val callback: SnackBarUtil.CallController,
) : () -> Unit {
    override operator fun invoke() {
        callback.onAlertDismissed()
    }
}
