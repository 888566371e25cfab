/*
 * Swaps the support form's send icon between its focused and normal drawable as focus enters or
 * leaves the watched view.
 */
package app.ui.listeners;

import android.view.View;

import app.ui.binding.FormBaseBinding;
import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.fragment.EmailSupportFragment;

public final class EmailSupportFocusListener implements View.OnFocusChangeListener {
    public final EmailSupportFragment fragment;
    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // binding must be set before any focus change. A null binding throws
        // UninitializedPropertyAccessException instead of skipping the icon update.
        FormBaseBinding binding = this.fragment.binding;
        if (binding == null) {
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        binding.imageView.setImageResource(hasFocus ? R.drawable.email_support_send_focused : R.drawable.email_support_send_on);

    }

    public EmailSupportFocusListener(EmailSupportFragment fragment) {
        this.fragment = fragment;
    }
}
