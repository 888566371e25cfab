/*
 * Builds a new TunableConfig on every get, so the platform tunables are read again on each call.
 * InstanceHolder keeps one shared provider.
 */
package app.tunables;

import javax.inject.Provider;

public final class TunableConfigProvider implements Provider<TunableConfig> {
    @Override
    public TunableConfig get() {
        return new TunableConfig();
    }

    public static final class InstanceHolder {
        public static final TunableConfigProvider INSTANCE = new TunableConfigProvider();
    }
}
