/*
 * Builds an AlertDialog from the fragment's argument bundle, reading TITLE, MESSAGE, YES_BUTTON,
 * NO_BUTTON and ICON_RESID. A missing title falls back to the alert string. A positive button
 * appears only when YES_BUTTON is set. When neither label is given, a cancel label fills the
 * negative button, so the dialog never ends up with no button. For example, arguments holding only
 * MESSAGE give a dialog titled with the alert string and a single cancel button. Fragments created
 * without arguments fail in onCreateDialog.
 */
package com.milalia.eptt.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bluebirdcorp.eptt.android.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import unnamed.NoOpLambda2;

public final class ProgressDialog extends DialogFragment {

    public final Function0<Unit> yesListener;
    public final Function0<Unit> noListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = this.getArguments();
        if(args == null) {
            // A dialog with no argument bundle cannot be built, so this fails at once.
            throw new IllegalArgumentException("Required value was null.".toString());
        }

        Context context = this.requireContext();
        Intrinsics.checkExpressionValueIsNotNull(context, "requireContext()");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        String yesButton = args.getString("YES_BUTTON");
        String noButton = args.getString("NO_BUTTON");

        String title = args.getString("TITLE");
        if(title == null) {
            title = context.getString(R.string.alert);
        }
        builder.setTitle(title);

        String message = args.getString("MESSAGE");
        builder.setMessage(message);

        if(noButton == null && args.getString("YES_BUTTON") == null) {
            noButton = context.getString(R.string.cancel);
        }

        if(args.getString("YES_BUTTON") != null) {
            if(yesButton == null) {
                yesButton = context.getString(R.string.ok);
            }

            // The listener gets 0 for the positive button and 1 for the negative one below.
            builder.setPositiveButton(yesButton, new ProgressButtonListener(0, this, args, context));
        }

        if(noButton != null) {
            ProgressButtonListener noClickListener = new ProgressButtonListener(1, this, args, context);
            builder.setNegativeButton(noButton, noClickListener);
        }

        // getInt returns 0 for a missing key, so no icon is set unless a positive resource id is
        // passed.
        int iconId = args.getInt("ICON_RESID");
        if(iconId > 0) {
            builder.setIcon(iconId);
        }

        boolean modal = args.getBoolean("IS_MODAL");

        AlertDialog dialog = builder.create();
        Intrinsics.checkExpressionValueIsNotNull(dialog, "create()");
        return dialog;
    }

    public ProgressDialog() {
        this.yesListener = NoOpLambda2.zeroInstance;
        this.noListener = NoOpLambda2.oneInstance;
    }
}
