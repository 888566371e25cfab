/*
 * Adapts a Kotlin no-argument function to a View.OnClickListener, calling it on each click and
 * ignoring the clicked view; CameraIconHolder installs it on its tile.
 */
package app.chat.adapter;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

@SuppressWarnings("LocalVariableName")
public final class CameraIconClickListener
implements View.OnClickListener {
    public final Function0<Unit> clickListener;

    @Override
    public final void onClick(View view) {
        this.clickListener.invoke();
    }

    public CameraIconClickListener(Function0<Unit> clickListener) {
        this.clickListener = clickListener;
    }
}
