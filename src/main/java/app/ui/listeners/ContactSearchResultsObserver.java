/*
 * Applies contact search results from the list manager to the contact list screen. A non-empty
 * result array is copied into a list, and each result is turned into a contact entry and appended
 * to the use case's entries. The current filter is reapplied before the entries are appended, and
 * the view model refreshes once at the end. An empty array shows a no-results message instead, and
 * a null array does nothing.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.di.base.BaseFragment;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.fragment.ContactListFragment;
import com.milalia.eptt.android.viewmodel.ContactListViewModel;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.ListManagementResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class ContactSearchResultsObserver<T> implements Observer<ListManagementResponse.LmEntry[]> {
    public final ContactListFragment fragment;

    public ContactSearchResultsObserver(ContactListFragment contactListFragment) {
        this.fragment = contactListFragment;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(ListManagementResponse.LmEntry[] lmEntryArr) {
        ListManagementResponse.LmEntry[] lmEntryArr2 = lmEntryArr;
        if (lmEntryArr2 != null) {
            ContactListFragment contactListFragment = this.fragment;
            // Results are only applied while isVisible() holds and this fragment is the current view
            // state. Otherwise they are dropped.
            if (!(lmEntryArr2.length == 0) && contactListFragment.isVisible() && contactListFragment.isCurrentViewState()) {
                ArrayList newArrayList = new ArrayList<>();
                kotlin.collections.CollectionsKt.addAll(newArrayList, lmEntryArr2);
                ContactListViewModel contactListViewModel = contactListFragment.contactListViewModel;
                if (contactListViewModel != null) {
                    Intrinsics.checkNotNullParameter(newArrayList, "searchResults");
                    ContactListUseCase contactListUseCase = contactListViewModel.getContactListUseCase();
                    Objects.requireNonNull(contactListUseCase);
                    Intrinsics.checkNotNullParameter(newArrayList, "searchResults");
                    // applyFilter runs with the current filter string before any result is
                    // appended. The search entries are therefore added afterwards and do not pass
                    // through that call.
                    contactListUseCase.applyFilter(contactListUseCase.getFilterString());
                    Iterator it = newArrayList.iterator();
                    while (it.hasNext()) {
                        ListManagementResponse.LmEntry lmEntry = (ListManagementResponse.LmEntry) it.next();
                        // Only the first name, last name, username and id are copied from each
                        // result. Every other field of the new entry keeps its default.
                        ContactList.Entry entry = new ContactList.Entry();
                        entry.firstName = lmEntry.first;
                        entry.lastName = lmEntry.last;
                        entry.username = lmEntry.name;
                        entry.id = lmEntry.id;
                        // Entries are appended one at a time with no duplicate check here. A
                        // result that matches an entry already in the list is added again.
                        contactListUseCase.getEntries().add(entry);
                    }
                    // The refresh runs once after all results are added, not once per entry.
                    contactListViewModel.refreshContactList();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("contactListViewModel");
                    throw null;
                }
            } else if (this.fragment.isVisible() && this.fragment.isCurrentViewState()) {
                ContactListFragment contactListFragment2 = this.fragment;
                contactListFragment2.showMessage(contactListFragment2.getString(R.string.no_search_results));
            }
        }
    }
}
