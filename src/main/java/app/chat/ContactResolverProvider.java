/*
 * Acts as an injection provider that builds a new ContactResolverImpl on every get, fetching its
 * ContactListUseCase from the wrapped provider at that moment.
 */
package app.chat;

import com.milalia.eptt.android.domain.ContactListUseCase;

import javax.inject.Provider;

public final class ContactResolverProvider implements Provider {

    public ContactResolverProvider(Provider<ContactListUseCase> contListUsc) {
        this.useCaseProvider = contListUsc;
    }

    public final Provider<ContactListUseCase> useCaseProvider;

    @Override
    public Object get() {
        ContactListUseCase cluc = useCaseProvider.get();
        return new ContactResolverImpl(cluc);
    }
}
