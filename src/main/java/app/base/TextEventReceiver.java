/*
 * Base broadcast receiver reporting text to one TextListener; subclasses supply the filter and
 * manufacturer check.
 */
package app.base;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class TextEventReceiver extends BroadcastReceiver {
    public TextListener listener = null;

    public abstract IntentFilter getIntentFilter();

    public void registerListener(TextListener listener) {
        this.listener = listener;
    }

    public abstract boolean isManufacturerMatch();
}
