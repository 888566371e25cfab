/*
 * Builds an AlertDialog inside a DialogFragment from the fragment's arguments Bundle: title,
 * message, button labels, icon and an optional progress layout. Button taps go through an inner
 * listener to the yes or no callback given to the constructor, and cancelling the dialog runs the
 * cancel callback. Arguments must be set before the dialog is created.
 */
package com.milalia.eptt.android.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.jcommon.Debugger

class BaseDialog(
        private val yesListener: () -> Unit = {},
        private val noListener: () -> Unit = {},
        private val cancelListener: () -> Unit = {}) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Creating the dialog without arguments throws, so callers must set them first.
        val arguments = this.arguments ?: throw IllegalArgumentException("Required value was null.")
        val context = requireContext()

        var noButton = arguments.getString("NO_BUTTON")
        val builder = AlertDialog.Builder(context)

        // Fall back if title not provided
        val title = arguments.getString("TITLE") ?: context.getString(R.string.alert)
        builder.setTitle(title)
        builder.setMessage(arguments.getString("MESSAGE"))

        Debugger.s("BD", "onCreateDialog: title=${arguments.getString("TITLE")}, msg=${arguments.getString("MESSAGE")}, builder=$builder")

        // With neither label given, the dialog still gets a Cancel negative button to close it.
        if (noButton == null && arguments.getString("YES_BUTTON") == null) {
            // if both buttons unset, show cancel
            noButton = context.getString(R.string.cancel)
        }

        if (arguments.getString("YES_BUTTON") != null) {
            val label = arguments.getString("YES_BUTTON") ?: context.getString(R.string.ok)
            builder.setPositiveButton(label, ButtonClickListener(0, arguments, context))
        }

        if (noButton != null) {
            builder.setNegativeButton(noButton, ButtonClickListener(1, arguments, context))
        }

        // getInt returns 0 for a missing key, so an icon is set only for a positive resource id.
        if (arguments.getInt("ICON_RESID") > 0) {
            builder.setIcon(arguments.getInt("ICON_RESID"))
        }

        // A missing key reads as false, so the progress layout is opt-in.
        if (arguments.getBoolean("IS_PROGRESS")) {
            builder.setView(R.layout.progress_dialog)
        }

        return builder.create()
    }

    // Runs when the dialog is cancelled, for example by the back key, not when a button dismisses
    // it.
    override fun onCancel(dialog: DialogInterface) {
        cancelListener()
    }

    // button: 0 = yes, 1 = no
    private inner class ButtonClickListener(private val button: Int, private val arguments: Bundle, private val context: Context) : DialogInterface.OnClickListener {
        /**
         * The button code fixed when the listener is built picks the callback; which is not read.
         */
        override fun onClick(dialogInterface: DialogInterface, which: Int) {
            when (button) {
                0 -> yesListener()
                1 -> noListener()
                else -> throw NullPointerException()
            }
        }
    }
}
