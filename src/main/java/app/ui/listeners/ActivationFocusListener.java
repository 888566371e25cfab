/*
 * Tints the activation fragment's highlight view by focus, using black_40 while the watched view
 * has focus and black_17 once it loses it.
 */
package app.ui.listeners;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.fragment.ActivationFragment;

public final class ActivationFocusListener implements View.OnFocusChangeListener {
    public final ActivationFragment fragment;
    public ActivationFocusListener(ActivationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        Activity activity = this.fragment.getActivity();
        Resources resources = activity != null ? activity.getResources() : null;
        // When getActivity returns null, nothing is applied.
        if (resources != null) {
            // getColor with a null theme resolves the color resource without theme attributes, and
            // the highlight view is reached through the static getBinding on the fragment.
            ActivationFragment.getBinding(fragment).highlightView.setBackgroundColor(resources.getColor(hasFocus ? R.color.black_40 : R.color.black_17, null));
        }
    }
}
