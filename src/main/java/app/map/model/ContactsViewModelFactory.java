/*
 * Provider that builds a new ContactsViewModel on each get call from four injected providers, one
 * per constructor argument.
 */
package app.map.model;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;

import com.milalia.eptt.android.dialog.DialogFactory;
import com.milalia.eptt.android.domain.ContactListUseCase;

import javax.inject.Provider;

public final class ContactsViewModelFactory implements Provider {

    public final Provider<DefaultCalleeController> callManagerProvider;
    public final Provider<ConnectionFacade> commonUseCaseProvider;
    public final Provider<ContactListUseCase> contactListUseCaseProvider;
    public final Provider<DialogFactory> dialogFactoryProvider;

    public ContactsViewModelFactory(Provider<DefaultCalleeController> callManager, Provider<ConnectionFacade> commonUC,
                    Provider<ContactListUseCase> contactUC, Provider<DialogFactory> dialogFactory) {
        this.callManagerProvider = callManager;
        this.commonUseCaseProvider = commonUC;
        this.contactListUseCaseProvider = contactUC;
        this.dialogFactoryProvider = dialogFactory;
    }

    @Override
    public Object get() {
        // Each call pulls one instance from every provider in constructor order. Whether those
        // instances are shared depends on the providers' scopes, and a null from any of them is
        // rejected by the view model's constructor.
        DefaultCalleeController callManager = this.callManagerProvider.get();
        ConnectionFacade commonUseCase = this.commonUseCaseProvider.get();
        ContactListUseCase contactListUseCase = this.contactListUseCaseProvider.get();
        DialogFactory dialogFactory = this.dialogFactoryProvider.get();
        return new ContactsViewModel(callManager, commonUseCase, contactListUseCase, dialogFactory);
    }
}
