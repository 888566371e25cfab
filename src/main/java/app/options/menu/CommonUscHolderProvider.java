/*
 * Supplies CommonUscHolder instances through javax.inject, each one built from the
 * ConnectionFacade that the wrapped provider returns.
 */
package app.options.menu;

import app.call.ConnectionFacade;

import javax.inject.Provider;

public final class CommonUscHolderProvider implements Provider {
    public final Provider<ConnectionFacade> commonUscProvider;

    public CommonUscHolderProvider(Provider<ConnectionFacade> commonUscProvider) {
        this.commonUscProvider = commonUscProvider;
    }

    @Override
    public Object get() {
        Provider<ConnectionFacade> provider = this.commonUscProvider;
        // Every get makes a new holder. Whether the facade inside it is shared is up to the
        // wrapped provider.
        ConnectionFacade connectionFacade = provider.get();
        return new CommonUscHolder(connectionFacade);
    }
}
