/*
 * Supplies a new AndroidFeatureManager on each get call. Each manager is built around the
 * ConnectionFacade that the injected provider returns at that moment.
 */
package app.features;

import app.call.ConnectionFacade;

import com.milalia.eptt.android.androidfeatures.AndroidFeatureManager;

import javax.inject.Provider;

public final class AndroidFeatureManagerProvider implements Provider<AndroidFeatureManager> {
    public final Provider<ConnectionFacade> provider;

    public AndroidFeatureManagerProvider(Provider<ConnectionFacade> provider) {
        this.provider = provider;
    }

    @Override
    public AndroidFeatureManager get() {
        ConnectionFacade connectionFacade = provider.get();
        return new AndroidFeatureManager(connectionFacade);
    }
}
