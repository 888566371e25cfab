/*
 * Map state for the group context; besides the base behaviour, it forwards group updates to its
 * view model, which the base state only logs.
 */
package app.map.state;

import com.milalia.eptt.android.googlemap.domain.MapContextEnum;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;

import java.util.HashMap;

public final class GroupMapState extends BaseMapState {

    /**
     * Returned by getViewModel, so every inherited forwarding call goes to this same instance.
     */
    public final MapViewModel viewModel;

    public GroupMapState(MapViewModel vm, HashMap<MapContextEnum, MapStateListener> stateMap) {
        super(MapContextEnum.GROUP, vm, stateMap);
        this.viewModel = vm;
        setTag("GMS");
    }

    @Override
    public MapViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public void onGroupUpdated() {
        this.viewModel.onGroupUpdated();
    }
}
