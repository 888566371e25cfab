package app.map.prefs;

import android.content.Context;

/**
 * Builds a new MapStateStore on every get, taking the Context from the injected provider at that
 * moment.
 */
public final class MapStateStoreProvider implements w0.a.a_2 {
    public final w0.a.a_2<Context> contextProvider;

    public MapStateStoreProvider(w0.a.a_2<Context> provider) {
        this.contextProvider = provider;
    }

    @Override // w0.a.a_2
    public Object get() {
        // A null context fails in the MapStateStore constructor's g.d check.
        return new MapStateStore(this.contextProvider.get());
    }
}
