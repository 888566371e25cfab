/*
 * Forwards each new tester mode from the observed value to the fragment, which rebinds its call
 * settings to that mode.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.util.events.AutoCallTesterState;
import com.milalia.eptt.android.fragment.ActFragment;

public final class ActModeObserver<T> implements Observer {
    public final ActFragment fragment;
    @Override
    public void onChanged(Object o) {
        AutoCallTesterState activeMode = (AutoCallTesterState) o;
        ActFragment fragment = this.fragment;
        // A null mode throws here, so bindCallSettings never receives null.
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(activeMode, "activeMode");
        fragment.bindCallSettings(activeMode);
    }

    public ActModeObserver(ActFragment fragment) {
        this.fragment = fragment;
    }
}
