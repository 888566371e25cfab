/*
 * Creates a new ConfigurationUpdater on every get(). Each call fetches the ConfigurationManager
 * from the injected provider at that moment.
 */
package app.call;

import app.config.ConfigurationManager;
import javax.inject.Provider;

public final class ConfigurationUpdaterProvider implements Provider {
    public final Provider<ConfigurationManager> configManagerProvider;

    public ConfigurationUpdaterProvider(Provider<ConfigurationManager> configManagerProvider) {
        this.configManagerProvider = configManagerProvider;
    }

    @Override
    public Object get() {
        ConfigurationManager configurationManager = configManagerProvider.get();
        return new ConfigurationUpdater(configurationManager);
    }
}
