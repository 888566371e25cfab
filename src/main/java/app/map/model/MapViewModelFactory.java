/*
 * Provider that builds a new MapViewModel on each get call from six injected providers, fetching
 * one instance from each in turn.
 */
package app.map.model;

import app.call.ConnectionFacade;
import app.call.GroupDndUseCase;
import app.group.contacts.GroupMemberActions;
import app.map.prefs.MapStateStore;

import com.milalia.eptt.android.googlemap.domain.LocationUseCase;
import com.milalia.eptt.android.googlemap.domain.MapUseCase;
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel;

import javax.inject.Provider;

public final class MapViewModelFactory implements Provider {
    public final Provider<LocationUseCase> locationUseCaseProvider;
    public final Provider<MapUseCase> mapUseCaseProvider;
    public final Provider<MapStateStore> mapStateRepositoryProvider;
    public final Provider<ConnectionFacade> commonUseCaseProvider;
    public final Provider<GroupDndUseCase> preferencesStoreProvider;
    public final Provider<GroupMemberActions> mapPreferencesProvider;

    public MapViewModelFactory(Provider<LocationUseCase> locationUseCase,
        Provider<MapUseCase> mapUseCase,
        Provider<MapStateStore> mapState,
        Provider<ConnectionFacade> commonUseCase,
        Provider<GroupDndUseCase> preferencesStore,
        Provider<GroupMemberActions> mapPreferences) {
        this.locationUseCaseProvider = locationUseCase;
        this.mapUseCaseProvider = mapUseCase;
        this.mapStateRepositoryProvider = mapState;
        this.commonUseCaseProvider = commonUseCase;
        this.preferencesStoreProvider = preferencesStore;
        this.mapPreferencesProvider = mapPreferences;
    }

    @Override
    public Object get() {
        // Arguments are passed by position. The fifth value handed to MapViewModel is the
        // GroupDndUseCase and the sixth the GroupMemberActions instance, so any change to the view
        // model's parameter order must be mirrored here. Each call pulls values from the providers
        // again, and whether they are shared depends on the providers' scopes.
        LocationUseCase locationUseCase = locationUseCaseProvider.get();
        MapUseCase mapUseCase = mapUseCaseProvider.get();
        MapStateStore mapStateRepository = mapStateRepositoryProvider.get();
        ConnectionFacade commonUseCase = commonUseCaseProvider.get();
        GroupDndUseCase preferencesStore = preferencesStoreProvider.get();
        GroupMemberActions mapPreferences = mapPreferencesProvider.get();

        return new MapViewModel(locationUseCase, mapUseCase, mapStateRepository,
                                commonUseCase, preferencesStore, mapPreferences);
    }
}
