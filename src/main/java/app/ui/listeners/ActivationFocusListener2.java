/*
 * Swaps the activation info image between a highlighted drawable and a plain one as the watched
 * view gains or loses focus, reaching the image through the fragment's binding.
 */
package app.ui.listeners;

import android.view.View;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.fragment.ActivationFragment;

public final class ActivationFocusListener2 implements View.OnFocusChangeListener {
        public final ActivationFragment fragment;

        public ActivationFocusListener2(ActivationFragment activationFragment) {
            this.fragment = activationFragment;
        }

        @Override // android.view.View.OnFocusChangeListener
        public final void onFocusChange(View view, boolean z) {
            // The binding is fetched on every change rather than stored, so this acts on whatever
            // binding the fragment holds at that moment.
            ActivationFragment.getBinding(this.fragment).activationInfoImage.setImageResource(z ? R.drawable.ic_activation_info_highlight : R.drawable.activation_info);
        }
    }
