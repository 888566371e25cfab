/*
 * Map state for the contacts context: it keeps the given view model for getViewModel, so all the
 * inherited base behaviour runs against it, and it sets its own log tag.
 */
package app.map.state;

import com.milalia.eptt.android.googlemap.domain.MapContextEnum;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;

import java.util.HashMap;

public final class ContactsMapState extends BaseMapState {

    public final MapViewModel viewModel;

    public ContactsMapState(MapViewModel vm, HashMap<MapContextEnum, MapStateListener> stateMap) {
        super(MapContextEnum.CONTACTS, vm, stateMap);
        this.viewModel = vm;
        setTag("CMS");
    }

    @Override
    public MapViewModel getViewModel() {
        return viewModel;
    }
}
