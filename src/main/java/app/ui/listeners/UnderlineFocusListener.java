/*
 * Focus listener for an underlined label on the activation screen. With focus, the label's current
 * text is coloured true green across its whole length and underlined. Without focus, the label is
 * reset to the free-trial string, which is underlined but has no colour.
 */
package app.ui.listeners;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.fragment.ActivationFragment;

import kotlin.jvm.internal.Intrinsics;

public final class UnderlineFocusListener implements View.OnFocusChangeListener {
    public final ActivationFragment this$0;
    public final TextView $label;

    public UnderlineFocusListener(ActivationFragment activationFragment, TextView textView) {
        this.this$0 = activationFragment;
        this.$label = textView;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        if (z) {
            TextView textView = this.$label;
            // The colour span runs from 0 to the text's length, and the underline is then laid
            // over the whole coloured string, so both styles cover every character.
            String obj = textView.getText().toString();
            ActivationFragment activationFragment2 = this.this$0;
            if (activationFragment2 != null) {
                SpannableString createColoredText = activationFragment2.createColoredText(R.color.true_green, obj, 0, obj.length());
                createColoredText.setSpan(new UnderlineSpan(), 0, createColoredText.length(), 0);
                textView.setText(createColoredText);
            } else {
                throw null;
            }
        } else if (!z) {
            TextView textView2 = this.$label;
            ActivationFragment activationFragment3 = this.this$0;
            // On focus loss, the text comes from the string resource rather than from the label,
            // so whatever the label showed is replaced by that string.
            String text = activationFragment3.getString(R.string.activation_free_trial);
            Intrinsics.checkNotNullExpressionValue(text, "getString(R.string.freeTrialText)");
            if (activationFragment3 != null) {
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                textView2.setText(spannableString);
            } else {
                throw null;
            }
        }
    }
}
