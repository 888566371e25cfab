/*
 * View model that receives call, connection, contact list and dialog collaborators. The shown code
 * uses only the contact list, to look up contact entries by id.
 */
package app.map.model;

import androidx.lifecycle.ViewModel;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;

import com.milalia.eptt.android.dialog.DialogFactory;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.core.common.ContactList;

import kotlin.jvm.internal.Intrinsics;

public final class ContactsViewModel extends ViewModel {

    public final ConnectionFacade commonUseCase;
    public DefaultCalleeController callManager;
    public ContactListUseCase contactListUseCase;

    public DialogFactory dialogFactory;

    public ContactsViewModel(DefaultCalleeController callManager, ConnectionFacade commonUseCase, ContactListUseCase contactListUseCase, DialogFactory dialogFactory) {
        super();
        // Every collaborator must be non-null; a null argument is rejected before any field is
        // set.
        Intrinsics.checkNotNullParameter(callManager, "callManager");
        Intrinsics.checkNotNullParameter(commonUseCase, "commonUseCase");
        Intrinsics.checkNotNullParameter(contactListUseCase, "contactListUseCase");
        Intrinsics.checkNotNullParameter(dialogFactory, "dialogFactory");
        this.callManager = callManager;
        this.commonUseCase = commonUseCase;
        this.contactListUseCase = contactListUseCase;
        this.dialogFactory = dialogFactory;
    }

    public final ContactList.Entry getContactEntry(Integer retrieveContactListEntryId) {
        // A null id yields null without touching the use case. Otherwise the id is unboxed and the
        // lookup is delegated, and whatever getEntry returns is passed back.
        if (retrieveContactListEntryId != null) {
            int entryId = retrieveContactListEntryId;
            return this.contactListUseCase.getEntry(entryId);
        } else {
            return null;
        }
    }
}
