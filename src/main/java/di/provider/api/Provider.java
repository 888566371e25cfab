/*
 * Single-method source of values of type T, obtained through get.
 */
package di.provider.api;

public interface Provider<T> {
    T get();
}
