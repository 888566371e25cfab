/*
 * Supplies MapUseCaseHolder instances for injection, wrapping a MapUseCase taken from the given
 * provider each time get is called.
 */
package app.map.context;

import com.milalia.eptt.android.googlemap.domain.MapUseCase;

import javax.inject.Provider;

public final class MapUseCaseHolderProvider implements Provider {
    public final Provider<MapUseCase> mapUseCaseProvider;

    public MapUseCaseHolderProvider(Provider<MapUseCase> mapUseCaseProvider) {
        this.mapUseCaseProvider = mapUseCaseProvider;
    }

    @Override
    public Object get() {
        return new MapUseCaseHolder(mapUseCaseProvider.get());
    }
}
