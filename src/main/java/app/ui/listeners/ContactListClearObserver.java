/*
 * When told to clear, empties the adapter's selected entries and redraws every row so their
 * selection marks go away.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.adapter.ContactListAdapter;
import com.milalia.eptt.android.fragment.ContactListFragment;

public final class ContactListClearObserver<T> implements Observer<Boolean> {
    public final ContactListFragment fragment;

    public ContactListClearObserver(final ContactListFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(Boolean cleared) {
        if (cleared) {
            ContactListAdapter adapter = fragment.viewAdapter;
            adapter.getSelectedEntries().clear();
            // The range starting at 0 with the entries size covers all rows, so 12 entries redraws
            // positions 0 through 11. A false value does nothing.
            adapter.notifyItemRangeChanged(0, adapter.getEntries().size());
        }
    }
}
