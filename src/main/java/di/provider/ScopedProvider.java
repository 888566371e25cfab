package di.provider;

import di.provider.api.Provider;

/**
 * Marker specialization of {@link Provider}.
 */
public interface ScopedProvider<T> extends Provider<T> {}
