package app.call;

import app.config.ConfigurationManager;
import w0.a.a_2;

/**
 * Builds a new ConfigurationUpdater on every get call, with the manager fetched at that call.
 */
public final class ConfigurationUpdaterProvider implements a_2 {
    public final a_2<ConfigurationManager> configManagerProvider;

    public ConfigurationUpdaterProvider(a_2<ConfigurationManager> configManagerProvider) {
        this.configManagerProvider = configManagerProvider;
    }

    @Override
    public Object get() {
        ConfigurationManager configurationManager = configManagerProvider.get();
        return new ConfigurationUpdater(configurationManager);
    }
}
