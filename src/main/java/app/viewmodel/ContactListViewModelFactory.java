/*
 * Builds a new AddContactGroupViewModel on every get call, querying each of the three injected
 * providers once per call. The providers are passed in constructor order: NoOpUseCase first, then
 * GroupMemberActions, then ContactListUseCase.
 */
package app.viewmodel;

import app.call.NoOpUseCase;
import app.group.contacts.GroupMemberActions;

import com.milalia.eptt.android.domain.ContactListUseCase;

import javax.inject.Provider;

/**
 * I'm made for vending new AddContactGroupViewModels.
 */
public final class ContactListViewModelFactory implements Provider {
    public final Provider<NoOpUseCase> listManagerUseCaseProvider;
    /**
     * Supplies GroupMemberActions, which are passed to the view model as its second constructor
     * argument.
     */
    public final Provider<GroupMemberActions> audioPathUseCaseProvider;
    public final Provider<ContactListUseCase> contactListUseCaseProvider;

    public ContactListViewModelFactory(
            Provider<NoOpUseCase> listManagerUseCaseProvider,
            Provider<GroupMemberActions> audioPathUseCaseProvider,
            Provider<ContactListUseCase> contactListUseCaseProvider) {
        this.listManagerUseCaseProvider = listManagerUseCaseProvider;
        this.audioPathUseCaseProvider = audioPathUseCaseProvider;
        this.contactListUseCaseProvider = contactListUseCaseProvider;
    }

    @Override
    public Object get() {
        return new AddContactGroupViewModel(
                listManagerUseCaseProvider.get(),
                audioPathUseCaseProvider.get(),
                contactListUseCaseProvider.get()
        );
    }
}
