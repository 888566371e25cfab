/*
 * Provider that returns the instance given at construction on every get, null included.
 */
package util.map;

import di.provider.api.Provider;

public final class InstanceProvider<T> implements Provider<T> {
    public final T instance;

    public InstanceProvider(T instance) {
        this.instance = instance;
    }

    @Override
    public T get() {
        return instance;
    }
}
