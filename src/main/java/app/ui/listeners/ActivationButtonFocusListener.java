/*
 * Rewrites a button's label whenever the button gains or loses focus. The current text goes
 * through the activation fragment's static helpers, and those helpers decide what the focused and
 * unfocused forms look like.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.Button;

import com.milalia.eptt.android.fragment.ActivationFragment;

public final class ActivationButtonFocusListener implements View.OnFocusChangeListener {
        public final ActivationFragment fragment;
        public final Button button;

        public ActivationButtonFocusListener(ActivationFragment activationFragment, Button button) {
            this.fragment = activationFragment;
            this.button = button;
        }

        @Override // android.view.View.OnFocusChangeListener
        public final void onFocusChange(View view, boolean z) {
            // Each change starts from the button's present text, so the output of one transition
            // becomes the input of the next.
            if (z) {
                Button button = this.button;
                button.setText(ActivationFragment.toFocusedText(this.fragment, button.getText().toString()));
            } else if (!z) {
                Button button2 = this.button;
                button2.setText(ActivationFragment.toUnfocusedText(this.fragment, button2.getText().toString()));
            }
        }
    }
