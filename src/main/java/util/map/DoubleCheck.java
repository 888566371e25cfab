/*
 * Caches the first result of a wrapped Provider using double-checked locking, with the recursion
 * check moved into checkRecursion. Once a value is set, get returns it without locking. Otherwise
 * it locks, reads again, calls the factory, stores the checked result and drops the factory.
 */
package util.map;

import di.provider.api.Provider;

public final class DoubleCheck<T> implements Provider<T> {

  public static final Object UNINITIALIZED = new Object();

  public volatile Provider<T> factory;
  public volatile Object value = UNINITIALIZED;

  public DoubleCheck(Provider<T> factory) {
    this.factory = factory;
  }

  @SuppressWarnings("unchecked")
  public static Object checkRecursion(Object current, Object newInstance) {
    // True when current already holds a stored value. newInstance is returned when it does not, or
    // when both are the same object, as when a recursive call built the same instance.
    final boolean uninitialized = current != UNINITIALIZED;
    if (!uninitialized || current == newInstance) {
      return newInstance;
    }
    throw new IllegalStateException(
            "Scoped provider was invoked recursively returning "
            + "different results: "
            + current
            + " & "
            + newInstance
            + ". This is likely due to a "
            + "circular dependency.");
  }

  @SuppressWarnings("unchecked")
  @Override
  public T get() {
    Object saved = value;
    if (saved == UNINITIALIZED) {
      synchronized (this) {
        T result;
        saved = value;
        if (saved == UNINITIALIZED) {
          result = factory.get();
          value = checkRecursion(value, result);
          // The provider is not needed again once the value is cached.
          factory = null;
        }
        else {
            result = (T) saved;
        }
        return result;
      }
    }
    return (T) saved;
  }
}
