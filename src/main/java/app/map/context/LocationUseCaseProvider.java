/*
 * Supplies LocationUseCase instances for injection, building a new one on every get call from the
 * connection facade that the given provider returns at that moment.
 */
package app.map.context;

import com.milalia.eptt.android.googlemap.domain.LocationUseCase;

import app.call.ConnectionFacade;
import javax.inject.Provider;

public final class LocationUseCaseProvider implements Provider {
    public final Provider<ConnectionFacade> commonUseCaseProvider;

    public LocationUseCaseProvider(Provider<ConnectionFacade> commonUseCaseProvider) {
        this.commonUseCaseProvider = commonUseCaseProvider;
    }

    @Override
    public Object get() {
        return new LocationUseCase(commonUseCaseProvider.get());
    }
}
