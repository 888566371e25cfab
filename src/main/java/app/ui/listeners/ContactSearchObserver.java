/*
 * Turns contact search text into a query to the bound chat service's contact cache. It acts only
 * while the contact list is visible and is the current view state, and only when the text is
 * longer than two characters. In that case it sets the view model's search type to contact and
 * then sends the trimmed query, provided the service connection is bound and exposes a core with a
 * contact cache.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.audio.routing.CoreServiceManager;
import app.audio.routing.ListManager;
import app.audio.routing.ServiceBinder;
import app.viewmodel.ListManagerViewModel;
import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.fragment.ContactListFragment;
import com.milalia.eptt.android.viewmodel.ListManagerViewModel$Companion$SearchType;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class ContactSearchObserver<T> implements Observer<String> {
    public final ContactListFragment fragment;

    public ContactSearchObserver(ContactListFragment contactListFragment) {
        this.fragment = contactListFragment;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(String str) {
        String str2 = str;
        // The length test counts untrimmed characters. For example, "ab" is ignored and "abc"
        // passes. Three spaces also pass this test but trim to an empty string, and are stopped
        // further down.
        if (this.fragment.isVisible() && this.fragment.isCurrentViewState() && str2 != null && str2.length() > 2) {
            ContactListFragment contactListFragment = this.fragment;
            ListManagerViewModel listManagerViewModel = contactListFragment.listManagerViewModel;
            if (listManagerViewModel != null) {
                // The search type is set to contact before the service chain is checked, so it
                // changes even when no request is sent.
                listManagerViewModel.searchType = ListManagerViewModel$Companion$SearchType.CONTACT;
                Objects.requireNonNull(listManagerViewModel.listManagerUseCase);
                ESChatServiceConnection connection = ESChatServiceConnection.INSTANCE;
                // Each link from the connection down to the contact cache may be absent. Any
                // missing link silently drops this query without an error or a message.
                if (ESChatServiceConnection.bound) {
                    ServiceBinder binder = ESChatServiceConnection.service;
                    if (binder != null) {
                        CoreServiceManager coreServiceManager = binder.service.core;
                        if (coreServiceManager != null && kotlin.text.StringsKt.trim(str2).toString().length() > 0) {
                            ListManager listManager = coreServiceManager.contactsCache;
                            if (listManager != null) {
                                listManager.sendStatus(false, kotlin.text.StringsKt.trim(str2).toString(), 0);
                            }
                        }
                    }
                }
                return;
            }
            // Reached only when listManagerViewModel was never assigned. In that case it throws
            // instead of ignoring the search.
            Intrinsics.throwUninitializedPropertyAccessException("listManagerViewModel");
            throw null;
        }
    }
}
