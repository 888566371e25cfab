package app.call;

import app.config.ConfigurationManager;
import app.tunables.TunableConfig;
import w0.a.a_2;

/**
 * Injection provider that builds a new ConnectionFacade on every get call, using the current
 * values from both providers.
 */
public final class ConnectionFacadeProvider implements a_2 {
    public final a_2<ConfigurationManager> configManagerProvider;
    public final a_2<TunableConfig> uiTunablesProvider;

    public ConnectionFacadeProvider(a_2<ConfigurationManager> configManagerProvider, a_2<TunableConfig> uiTunablesProvider) {
        this.configManagerProvider = configManagerProvider;
        this.uiTunablesProvider = uiTunablesProvider;
    }

    @Override
    public Object get() {
        // The configuration manager and tunables are fetched at each call rather than cached.
        ConfigurationManager configurationManager = configManagerProvider.get();
        TunableConfig tunableConfig = uiTunablesProvider.get();
        return new ConnectionFacade(configurationManager, tunableConfig);
    }
}
