package app.ui.listeners;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.milalia.eptt.android.googlemap.domain.MapContextEnum;

/**
 * Reacts to map context changes by calling the fragment's getViewLifecycleOwner method and ignores the enum value.
 */
public final class MapContextObserver2<T> implements Observer<MapContextEnum> {
    public final Fragment fragment;

    public MapContextObserver2(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(MapContextEnum mapContextEnum) {
        Fragment fragment = this.fragment;
        fragment.getViewLifecycleOwner();
    }
}
