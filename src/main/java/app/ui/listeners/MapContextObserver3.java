/*
 * Forwards each new map context value to the fragment's updateContextButtons, so the context
 * buttons follow the current map context.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MapContextsFragment;
import com.milalia.eptt.android.googlemap.domain.MapContextEnum;

public final class MapContextObserver3<T> implements Observer<MapContextEnum> {
    public final MapContextsFragment fragment;

    public MapContextObserver3(final MapContextsFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(MapContextEnum mapContextEnum) {
        fragment.updateContextButtons(mapContextEnum);
    }
}
