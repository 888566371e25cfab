/*
 * Runnable that smoothly scrolls the contact list to a position captured when the task is created.
 */
package app.ui.listeners;

import app.ui.binding.ContactsListBindingBase;
import com.milalia.eptt.android.fragment.ContactListFragment;

import kotlin.jvm.internal.Intrinsics;

public final class ScrollToPositionTask implements Runnable {
    public final ContactListFragment fragment;
    public final int position;

    public ScrollToPositionTask(ContactListFragment contactListFragment, int i) {
        this.fragment = contactListFragment;
        this.position = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.position;
        // The position is checked against the adapter's entry count when the task runs, not when
        // it is created. For example, with 5 entries, positions 0 to 4 scroll, while -1 or 5 do
        // nothing.
        if (i > -1 && i < this.fragment.viewAdapter.getEntries().size()) {
            // binding must be set by the time the task runs. An unset binding throws rather than
            // skipping the scroll.
            ContactsListBindingBase contactsListBindingBase = this.fragment.binding;
            if (contactsListBindingBase != null) {
                contactsListBindingBase.rvList.smoothScrollToPosition(this.position);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
        }
    }
}
