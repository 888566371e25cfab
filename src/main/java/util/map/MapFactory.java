/*
 * Provider whose get returns the read-only map of per-key providers itself, not the values they
 * provide.
 */
package util.map;

import java.util.Map;

import di.provider.api.Provider;

public final class MapFactory<K, V> extends MapProviderFactory<K, V, Provider<V>> {

    public MapFactory(Map<K, Provider<V>> providers, MapFactoryBuilder builder) {
        super(providers);
    }

    @Override
    public Object get() {
        return providers;
    }
}
