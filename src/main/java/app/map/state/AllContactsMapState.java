/*
 * Map state for the all-contacts context: it keeps the given view model and returns it from
 * getViewModel, so all the inherited base behaviour runs against it, and it sets its own log tag.
 */
package app.map.state;

import com.milalia.eptt.android.googlemap.domain.MapContextEnum;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;

import java.util.HashMap;

public final class AllContactsMapState extends BaseMapState {

    public final MapViewModel viewModel;

    public AllContactsMapState(MapViewModel vm, HashMap<MapContextEnum, MapStateListener> stateMap) {
        super(MapContextEnum.ALL_CONTACTS, vm, stateMap);
        this.viewModel = vm;
        setTag("AMS");
    }

    @Override
    public MapViewModel getViewModel() {
        return viewModel;
    }
}
