/*
 * Wraps a Provider so that its first result is cached and returned on later calls. It uses
 * double-checked locking over volatile fields: get reads value without a lock and takes the lock
 * only while the sentinel is still there.
 */
package di.provider;

import di.provider.api.Provider;

import java.util.Objects;

import dagger.Lazy;

public final class DoubleCheck<T> implements Provider<T>, Lazy<T> {

  /**
   * Sentinel meaning no value has been stored yet. Because it is a distinct object, a cached null
   * result can be told apart from no value.
   */
  public static final Object UNINITIALIZED = new Object();

  public volatile Provider<T> factory;
  public volatile Object value = UNINITIALIZED;

  public DoubleCheck(Provider<T> factory) {
    this.factory = factory;
  }

  public static <P extends Provider<T>, T> Provider<T> wrap(P delegate) {
    Objects.requireNonNull(delegate);
    if (delegate instanceof DoubleCheck) {
      // Already caches its value; no need to wrap it again.
      return delegate;
    }
    return new DoubleCheck<>(delegate);
  }

  @Override
  @SuppressWarnings("unchecked")
  public T get() {
    Object result = value;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = value;
        if (result == UNINITIALIZED) {
          result = factory.get();
          // A recursive get on the same thread re-enters the lock and may already have stored a
          // value. A different instance from the one built here means a dependency cycle.
          Object currentInstance = value;
          if (currentInstance != UNINITIALIZED && currentInstance != result) {
            throw new IllegalStateException(
                "Scoped provider was invoked recursively returning "
                    + "different results: "
                    + currentInstance
                    + " & "
                    + result
                    + ". This is likely due to a "
                    + "circular dependency.");
          }
          value = result;
          // The provider is not needed again once the value is cached.
          factory = null;
        }
      }
    }
    return (T) result;
  }
}
