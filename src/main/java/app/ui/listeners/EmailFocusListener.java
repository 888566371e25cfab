/*
 * Focus listener for an email control on the activation screen that restyles the control's label
 * and icon together. With focus, the label is rewrapped in a green span and the highlighted email
 * icon is shown. Without focus, it returns to a white span and the plain email icon.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.fragment.ActivationFragment;

public final class EmailFocusListener implements View.OnFocusChangeListener {
    public final ActivationFragment this$0;
    public final TextView $label;
    public final ImageView $icon;

    public EmailFocusListener(ActivationFragment activationFragment, TextView textView, ImageView imageView) {
        this.this$0 = activationFragment;
        this.$label = textView;
        this.$icon = imageView;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean z) {
        if (z) {
            TextView textView = this.$label;
            ActivationFragment activationFragment = this.this$0;
            // The span is rebuilt from the label's plain text, because toString() drops earlier
            // styling. Only the newly applied colour survives each change.
            String obj = textView.getText().toString();
            textView.setText(ActivationFragment.createGreenSpan(activationFragment, obj));
            ImageView imageView = this.$icon;
            // The icon may be null. In that case only the label changes.
            if (imageView != null) {
                imageView.setImageResource(R.drawable.ic_email_highlight);
            }
        } else if (!z) {
            TextView textView2 = this.$label;
            ActivationFragment activationFragment2 = this.this$0;
            String obj2 = textView2.getText().toString();
            // Same rebuild with the white span, which undoes the green highlight applied on focus.
            textView2.setText(ActivationFragment.createWhiteSpan(activationFragment2, obj2));
            ImageView imageView2 = this.$icon;
            if (imageView2 != null) {
                imageView2.setImageResource(R.drawable.ic_email);
            }
        }
    }
}
