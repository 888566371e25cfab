/*
 * Mirrors the auto-call state onto the ActFragment start/stop button, using the button's selected
 * flag as the record of which label it currently shows.
 */
package app.ui.listeners;

import android.widget.Button;

import androidx.lifecycle.Observer;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.fragment.ActFragment;
import com.milalia.eptt.core.common.AutoCallState;

import kotlin.jvm.internal.Intrinsics;

public final class ActStartStopObserver<T> implements Observer<AutoCallState> {
    public final ActFragment fragment;

    public ActStartStopObserver(ActFragment actFragment) {
        this.fragment = actFragment;
    }

    @Override
    public void onChanged(AutoCallState autoCallState) {
        // Any value other than DISABLED, null included, counts as active.
        boolean active = autoCallState != AutoCallState.DISABLED;
        Button button = this.fragment.getB().startStopButton;
        Intrinsics.checkNotNullExpressionValue(button, "b.startStopButton");
        if (active) {
            // Text and selection change only when the flag disagrees with the state, so repeated
            // emissions of the same state leave the button alone.
            if (!button.isSelected()) {
                button.setSelected(true);
                button.setText(this.fragment.getString(R.string.act_stop));
            }
        } else if (button.isSelected()) {
            button.setSelected(false);
            button.setText(this.fragment.getString(R.string.act_start));
        }
    }
}
