/*
 * Builds a new ConnectionFacade on every get(). Each call fetches the current ConfigurationManager
 * and TunableConfig from their providers, so each facade's constructor reads the app switcher
 * value anew.
 */
package app.call;

import app.config.ConfigurationManager;
import app.tunables.TunableConfig;
import javax.inject.Provider;

public final class ConnectionFacadeProvider implements Provider {
    public final Provider<ConfigurationManager> configManagerProvider;
    public final Provider<TunableConfig> uiTunablesProvider;

    public ConnectionFacadeProvider(Provider<ConfigurationManager> configManagerProvider, Provider<TunableConfig> uiTunablesProvider) {
        this.configManagerProvider = configManagerProvider;
        this.uiTunablesProvider = uiTunablesProvider;
    }

    @Override
    public Object get() {
        ConfigurationManager configurationManager = configManagerProvider.get();
        TunableConfig tunableConfig = uiTunablesProvider.get();
        return new ConnectionFacade(configurationManager, tunableConfig);
    }
}
