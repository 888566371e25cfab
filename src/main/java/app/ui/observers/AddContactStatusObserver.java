/*
 * Passes each boolean emitted for the add-contact screen to the activity's setAddContactScreen. A
 * null emission fails the not-null check and throws before the setter is reached.
 */
package app.ui.observers;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.PttActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Observer for add contact status.
 */
public final class AddContactStatusObserver<T> implements Observer {
    public final PttActivity activity;

    public AddContactStatusObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        Boolean addContactStatus = (Boolean) o;
        PttActivity target = this.activity;
        Intrinsics.checkNotNullExpressionValue(addContactStatus, "addContactStatus");
        target.setAddContactScreen(addContactStatus.booleanValue());
    }
}
