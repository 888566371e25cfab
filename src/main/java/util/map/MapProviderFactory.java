/*
 * Holds an unmodifiable view of a key-to-provider map, so changes to the source map still show
 * through.
 */
package util.map;

import java.util.Collections;
import java.util.Map;

import di.provider.api.Provider;

public abstract class MapProviderFactory<K, V, V2> implements Provider {
    public final Map<K, Provider<V>> providers;

    public MapProviderFactory(Map<K, Provider<V>> providers) {
        this.providers = Collections.unmodifiableMap(providers);
    }
}
