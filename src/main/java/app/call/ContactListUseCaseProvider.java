/*
 * Supplies a new ContactListUseCase on every get(). The nested holder keeps one shared provider
 * instance.
 */
package app.call;

import com.milalia.eptt.android.domain.ContactListUseCase;
import javax.inject.Provider;

public final class ContactListUseCaseProvider implements Provider {

    public static final class SingletonHolder {

        public static final ContactListUseCaseProvider instance = new ContactListUseCaseProvider();
    }

    @Override
    public Object get() {
        return new ContactListUseCase();
    }
}
