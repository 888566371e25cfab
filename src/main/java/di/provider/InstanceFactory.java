package di.provider;

import java.util.Objects;

import dagger.Lazy;

/**
 * A {@link ScopedProvider} implementation that always returns only a single instance.
 *
 * @param <T> The type of the provided instance.
 */
public final class InstanceFactory<T> implements ScopedProvider<T>, Lazy<T> {
    /**
     * May be null when built with the constructor; only of rejects null.
     */
    public final T instance;

    public InstanceFactory(T instance) {
        this.instance = instance;
    }

    /**
     * Creates a {@link ScopedProvider} for the specified instance. This creator does not support
     * {@code null} objects.
     */
    public static <T> ScopedProvider<T> of(T instance) {
        // Rejects null with a NullPointerException carrying this message.
        return new InstanceFactory<>(Objects.requireNonNull(instance, "instance cannot be null"));
    }

    @Override
    public T get() {
        return instance;
    }
}
