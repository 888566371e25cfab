package app.call;

import com.milalia.eptt.android.domain.ContactListUseCase;
import w0.a.a_2;

/**
 * Each get call returns a new ContactListUseCase, while the provider itself is a shared singleton.
 */
public final class ContactListUseCaseProvider implements a_2 {

    public static final class SingletonHolder {

        public static final ContactListUseCaseProvider instance = new ContactListUseCaseProvider();
    }

    @Override
    public Object get() {
        return new ContactListUseCase();
    }
}
