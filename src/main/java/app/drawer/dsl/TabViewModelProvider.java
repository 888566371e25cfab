/*
 * Injection provider that builds a TabFragmentController from three injected providers. Each get
 * call pulls a current instance from every provider and constructs a new controller, so callers
 * share one only if they keep the result. Because it implements the raw Provider, get returns
 * Object and callers must cast.
 */
package app.drawer.dsl;

import app.call.ConnectionFacade;
import app.call.ListenerUseCase;
import app.tunables.TunableConfig;

import javax.inject.Provider;

public final class TabViewModelProvider implements Provider {
    public final Provider<ConnectionFacade> engineProvider;

    public final Provider<ListenerUseCase> settingsProvider;

    public final Provider<TunableConfig> resourceProvider;

    public TabViewModelProvider(Provider<ConnectionFacade> engineProvider, Provider<ListenerUseCase> settingsProvider, Provider<TunableConfig> resourceProvider) {
        this.engineProvider = engineProvider;
        this.settingsProvider = settingsProvider;
        this.resourceProvider = resourceProvider;
    }

    @Override
    public Object get() {
        return new TabFragmentController(engineProvider.get(), settingsProvider.get(), resourceProvider.get());
    }
}
