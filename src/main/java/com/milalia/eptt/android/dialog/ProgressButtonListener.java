/*
 * A dialog button listener that casts its stored dialog to ProgressDialog on each click and runs
 * one of that dialog's two listeners, chosen by kind. The which argument, the button that Android
 * reports, is not read, so the same listener instance must be built with the right kind for each
 * button.
 */
package com.milalia.eptt.android.dialog;

import android.content.DialogInterface;

/**
 * The kind field picks the callback: 0 runs yesListener, 1 runs noListener.
 */
public final class ProgressButtonListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch(this.kind) {
            case 0:
                ((ProgressDialog) this.dialog).yesListener.invoke();
                return;
            case 1:
                ((ProgressDialog) this.dialog).noListener.invoke();
                return;
            default:
                // Any other kind throws NullPointerException.
                throw null;
        }
    }

    public final int kind;
    public final Object dialog;
    public final Object arguments;
    /**
     * arguments and context are stored but not read by onClick.
     */
    public final Object context;

    /**
     * dialog must be a ProgressDialog whose yesListener and noListener are set. Otherwise onClick
     * throws a ClassCastException or a NullPointerException.
     */
    public ProgressButtonListener(int kind, Object dialog, Object arguments, Object context) {
        this.kind = kind;
        this.dialog = dialog;
        this.arguments = arguments;
        this.context = context;
    }
}
