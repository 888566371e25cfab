/*
 * Refreshes the add-contacts list whenever the observed contact entries change. Entries pass
 * through the view model's network-type filter into a new list, which the use case sorts and which
 * then replaces the adapter's entries before a redraw. The fragment's adapter and view model must
 * both be set before the first value arrives.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.adapter.AddContactsAdapter;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.fragment.AddContactToGroupFragment;
import com.milalia.eptt.android.viewmodel.ContactListViewModel;
import com.milalia.eptt.core.common.ContactList;

import java.util.ArrayList;

public final class ContactListObserver2<T> implements Observer {
    public final AddContactToGroupFragment fragment;
    @Override
    public void onChanged(Object o) {
        ArrayList entries2 = (ArrayList) o;
        AddContactToGroupFragment fragment = this.fragment;
        AddContactsAdapter addContactsAdapter = fragment.contactsAdapter;
        // A missing adapter or view model throws UninitializedPropertyAccessException naming that
        // field, rather than skipping the update.
        if (addContactsAdapter != null) {
            ContactListViewModel contactListViewModel = fragment.contactListViewModel;
            if (contactListViewModel != null) {
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(entries2, "it");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entries2, "entries");
                // filterByNetworkType receives the observed entries and this fresh list. The fresh
                // list is then sorted and handed to the adapter.
                ArrayList<ContactList.Entry> contacts = new ArrayList<>();
                ContactListUseCase useCase = contactListViewModel.getContactListUseCase();
                contactListViewModel.filterByNetworkType(entries2, contacts);
                useCase.sortList(contacts);
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(contacts, "contacts");
                addContactsAdapter.getEntries().clear();
                ArrayList<ContactList.Entry> adapterContacts = addContactsAdapter.getEntries();
                adapterContacts.clear();
                // The adapter keeps its own list object, which is emptied and refilled rather than
                // replaced. notifyDataSetChanged then redraws the whole list.
                adapterContacts.addAll(contacts);
                addContactsAdapter.notifyDataSetChanged();
            } else {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("contactListViewModel");
                throw null;
            }
        } else {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("contactsAdapter");
            throw null;
        }
    }

    public ContactListObserver2(AddContactToGroupFragment fragment) {
        this.fragment = fragment;
    }
}
