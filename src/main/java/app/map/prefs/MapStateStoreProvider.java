package app.map.prefs;

import android.content.Context;

/**
 * Builds a new MapStateStore on every get, taking the Context from the injected provider at that
 * moment.
 */
public final class MapStateStoreProvider implements javax.inject.Provider {
    public final javax.inject.Provider<Context> contextProvider;

    public MapStateStoreProvider(javax.inject.Provider<Context> provider) {
        this.contextProvider = provider;
    }

    @Override // javax.inject.Provider
    public Object get() {
        // A null context fails in the MapStateStore constructor's checkNotNullParameter check.
        return new MapStateStore(this.contextProvider.get());
    }
}
