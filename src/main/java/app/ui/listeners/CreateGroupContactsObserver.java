/*
 * Feeds each contact list emitted by a LiveData into the create-group fragment, which fills its
 * adapter from that list.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.CreateGroupFragment;
import com.milalia.eptt.core.common.ContactList;

public final class CreateGroupContactsObserver<T> implements Observer {
        public final CreateGroupFragment fragment;

        public CreateGroupContactsObserver(CreateGroupFragment createGroupFragment) {
            this.fragment = createGroupFragment;
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(Object obj) {
            ContactList contactList = (ContactList) obj;
            CreateGroupFragment createGroupFragment = this.fragment;
            // A null emission fails this check with an exception and never reaches
            // populateAdapter.
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(contactList, "contactList");
            createGroupFragment.populateAdapter(contactList);
        }
    }
