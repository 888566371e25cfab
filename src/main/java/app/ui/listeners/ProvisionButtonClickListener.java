/*
 * Starts activation with the code typed into the activation field when the provision button is
 * clicked. The fragment's allowActivation flag guards this, so only one activation starts until
 * that flag is set true again.
 */
package app.ui.listeners;

import android.text.Editable;
import android.view.View;

import com.milalia.eptt.android.fragment.ActivationFragment;
import com.milalia.eptt.jcommon.Debugger;

import app.ui.binding.ContentBindingBase;

public final class ProvisionButtonClickListener implements View.OnClickListener {
        public final ActivationFragment fragment;

        public ProvisionButtonClickListener(ActivationFragment activationFragment) {
            this.fragment = activationFragment;
        }

        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            ActivationFragment activationFragment = this.fragment;
            Debugger.i("ACF", "handleProvisionButtonClick allowActivation=" + activationFragment.allowActivation);
            // While the flag is false, every click is logged and dropped.
            if (!activationFragment.allowActivation) {
                Debugger.i("ACF", "handleProvisionButtonClick abort");
                return;
            }
            ContentBindingBase contentBindingBase = activationFragment.binding;
            CharSequence charSequence = null;
            if (contentBindingBase != null) {
                androidx.appcompat.widget.AppCompatEditText activationCodeEditText = contentBindingBase.activationCodeEditText;
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(activationCodeEditText, "binding.activationCodeEditText");
                Editable text = activationCodeEditText.getText();
                // Surrounding whitespace is trimmed, so "  AB12 " is submitted as "AB12".
                String code = String.valueOf(text != null ? kotlin.text.StringsKt.trim(text) : charSequence);
                // A blank entry does nothing and leaves the flag true, so the user can type a code
                // and click again.
                if (code.length() > 0) {
                    // The flag is cleared before activateCode runs, so a second click during
                    // activation is rejected at the check above.
                    activationFragment.allowActivation = false;
                    activationFragment.activateCode(code);
                }
                return;
            }
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
    }
