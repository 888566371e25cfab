/*
 * Keeps as public final fields the map panel's controls that callers act on: the close image, the
 * zoom seek bar, five mode and detail buttons, and the scroll root. The three cluster-zoom text
 * views, the buttons ConstraintLayout, and the details and mode text views are accepted but not
 * stored.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

public abstract class MapBindingBase extends ViewDataBinding {
    public static final int DEFAULT_VALUE = 0;

    public final ImageView close;

    public final SeekBar clusterZoom;

    /**
     * MapBinding fills this from the map_details_button_3d id, slot 8.
     */
    public final Button map3dButton;

    public final Button mapDetailsButtonTraffic;

    public final Button mapModeButtonSatellite;

    public final Button mapModeButtonStandard;

    public final Button mapModeButtonTerrain;

    /**
     * MapBinding passes the root view, views[0], here, not the view with the configuration_layout
     * id.
     */
    public final NestedScrollView configurationLayout;

    public MapBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
            ImageView close, SeekBar clusterZoom, TextView clusterZoomGlobal, TextView clusterZoomLabel,
            TextView clusterZoomLocal, ConstraintLayout buttonsLayout, TextView details,
            Button map3dButton, Button mapDetailsButtonTraffic, Button mapModeButtonSatellite,
            Button mapModeButtonStandard, Button mapModeButtonTerrain, TextView mode,
            NestedScrollView configurationLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.close = close;
        this.clusterZoom = clusterZoom;
        this.map3dButton = map3dButton;
        this.mapDetailsButtonTraffic = mapDetailsButtonTraffic;
        this.mapModeButtonSatellite = mapModeButtonSatellite;
        this.mapModeButtonStandard = mapModeButtonStandard;
        this.mapModeButtonTerrain = mapModeButtonTerrain;
        this.configurationLayout = configurationLayout;
    }
}
