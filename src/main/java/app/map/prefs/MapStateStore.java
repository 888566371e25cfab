package app.map.prefs;

import android.content.Context;

import com.google.android.gms.maps.model.CameraPosition;
import com.milalia.eptt.android.googlemap.domain.LocationUseCase;
import com.milalia.eptt.android.googlemap.domain.MapContextEnum;
import com.milalia.eptt.android.googlemap.domain.MapView;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds one ContextConfig per MapContextEnum value, all created up front, so lookups by context never
 * miss.
 */
public final class MapStateStore {
    public final Context context;
    public final HashMap<MapContextEnum, ContextConfig> contextConfigs;

    public static final class ContextConfig {
        public CameraPosition cameraPosition;
        public boolean trafficEnabled;
        public boolean indoorEnabled;
        public boolean buildingsEnabled;
        /**
         * New configs start at zoom 16, cluster zoom 0.8 and STANDARD mode with traffic, indoor
         * and buildings off.
         */
        public float desiredZoom = 16.0f;
        public float clusterZoom = 0.8f;
        public MapView.Mode mode = MapView.Mode.STANDARD;

        /**
         * The track-me state is only a local here and is not stored on the config.
         */
        public ContextConfig() {
            LocationUseCase.Listener.TrackMeButtonStateEnum trackMeState = LocationUseCase.Listener.TrackMeButtonStateEnum.NORMAL;
        }
    }

    public MapStateStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        MapContextEnum.values();
        this.contextConfigs = new HashMap<>(5);
        MapContextEnum[] values = MapContextEnum.values();
        // The loop bound of 5 assumes MapContextEnum has at least five values; fewer would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 5; i++) {
            this.contextConfigs.put(values[i], new ContextConfig());
        }
    }
}
