package app.map.model;

import com.milalia.eptt.android.googlemap.domain.MapUseCase;

import javax.inject.Provider;

/**
 * Builds a new MapViewModel2 (the map buttons view model) on every get call.
 */
public final class MapButtonsFactory implements Provider {
    public final Provider<MapUseCase> mapUseCaseProvider;

    public MapButtonsFactory(Provider<MapUseCase> mapUseCase) {
        this.mapUseCaseProvider = mapUseCase;
    }

    @Override
    public Object get() {
        MapUseCase mapUseCase = mapUseCaseProvider.get();
        return new MapViewModel2(mapUseCase);
    }
}
