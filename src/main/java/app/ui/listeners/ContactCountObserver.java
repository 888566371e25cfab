/*
 * Moves the contact list adapter's divider to the received position and redraws that one row.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.ContactListFragment;

public final class ContactCountObserver<T> implements Observer<Integer> {
    public final ContactListFragment fragment;

    public ContactCountObserver(final ContactListFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(Integer it) {
        fragment.viewAdapter.setDividerPosition(it);
        // A range of one item starting at the new position is refreshed, and a null Integer fails
        // on unboxing.
        fragment.viewAdapter.notifyItemRangeChanged(it, 1);
    }
}
