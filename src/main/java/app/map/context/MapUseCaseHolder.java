/*
 * Wraps one MapUseCase, fixed at construction, in a final field.
 */
package app.map.context;

import com.milalia.eptt.android.googlemap.domain.MapUseCase;

public final class MapUseCaseHolder {
    public final MapUseCase mapUseCase;

    public MapUseCaseHolder(MapUseCase mapUseCase) {
        this.mapUseCase = mapUseCase;
    }

}
