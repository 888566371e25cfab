/*
 * A click listener that ignores clicks, with one shared static instance.
 */
package app.ui.listeners;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    @Override
    public final void onClick(final View view) {
    }

    public static final NoOpClickListener instance = new NoOpClickListener();
}
