/*
 * Builds a new UseCaseViewModel on every get call, passing it whatever the MapSupportFacade
 * provider returns at that moment.
 */
package app.viewmodel;

import app.call.MapSupportFacade;
import javax.inject.Provider;

public final class UseCaseViewModelFactory implements Provider {
    public final Provider<MapSupportFacade> useCaseProvider;

    public UseCaseViewModelFactory(Provider<MapSupportFacade> useCaseProvider) {
        this.useCaseProvider = useCaseProvider;
    }

    @Override
    public Object get() {
        return new UseCaseViewModel(this.useCaseProvider.get());
    }
}
