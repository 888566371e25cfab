/*
 * Forwards get to a delegate Provider that is assigned after construction; calling get while
 * delegate is still null throws IllegalStateException.
 */
package di.provider;

import di.provider.api.Provider;

public final class DelegateProvider<T> implements ScopedProvider<T> {
    public Provider<T> delegate;

    @Override
    public T get() {
        Provider<T> delegate = this.delegate;
        if (delegate != null) {
            return delegate.get();
        } else {
            throw new IllegalStateException();
        }
    }
}
