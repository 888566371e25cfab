/*
 * Base broadcast receiver reporting integer values to one IntListener; subclasses supply the
 * filter and manufacturer check.
 */
package app.base;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class IntEventReceiver extends BroadcastReceiver {
    public IntListener listener = null;

    public abstract IntentFilter getIntentFilter();

    public void registerListener(IntListener listener) {
        this.listener = listener;
    }

    public abstract boolean isManufacturerMatch();
}
