/*
 * Supplies MapUseCase instances for injection. Each get resolves all three providers anew and
 * passes their results in order: the ExpiryTimer, the MapCallController and the ConnectionFacade.
 * Whether those objects are shared or new depends on the providers supplied.
 */
package app.map.context;

import com.milalia.eptt.android.googlemap.domain.MapUseCase;

import app.call.ConnectionFacade;
import app.map.prefs.ExpiryTimer;
import javax.inject.Provider;

public final class MapUseCaseProvider implements Provider {
    public final Provider<ExpiryTimer> mapRepositoryProvider;
    public final Provider<MapCallController> mapCallControllerProvider;
    public final Provider<ConnectionFacade> commonUseCaseProvider;

    public MapUseCaseProvider(Provider<ExpiryTimer> mapRepositoryProvider,
                              Provider<MapCallController> mapCallControllerProvider,
                              Provider<ConnectionFacade> commonUseCaseProvider) {
        this.mapRepositoryProvider = mapRepositoryProvider;
        this.mapCallControllerProvider = mapCallControllerProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
    }

    @Override
    public Object get() {
        return new MapUseCase(mapRepositoryProvider.get(), mapCallControllerProvider.get(), commonUseCaseProvider.get());
    }
}
