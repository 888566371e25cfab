package app.options.menu;

import android.content.Context;

import app.call.ConnectionFacade;

import javax.inject.Provider;

/**
 * Supplies new OptionsMenuStore instances through javax.inject, building each one from the context
 * and the facade returned by the two wrapped providers.
 */
public final class OptionsMenuStoreProvider implements Provider {
    public final Provider<Context> contextProvider;
    public final Provider<ConnectionFacade> commonUscProvider;

    public OptionsMenuStoreProvider(Provider<Context> contextProvider, Provider<ConnectionFacade> commonUscProvider) {
        this.contextProvider = contextProvider;
        this.commonUscProvider = commonUscProvider;
    }

    @Override
    public Object get() {
        // Both providers are asked on every get, context first, so each call returns a distinct
        // store.
        Context context = this.contextProvider.get();
        Provider<ConnectionFacade> provider = this.commonUscProvider;
        ConnectionFacade connectionFacade = provider.get();
        return new OptionsMenuStore(context, connectionFacade);
    }
}
