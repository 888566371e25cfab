/*
 * Key device base whose subclasses are set up through init with the application Context.
 */
package app.base;

import android.content.Context;

public abstract class KeyHandlerBase implements KeyDevice {
    public abstract void init(final Context appContext);
}
