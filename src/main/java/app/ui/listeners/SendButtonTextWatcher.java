/*
 * Swaps the send icon of the message compose binding as the text changes.
 */
package app.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import app.ui.binding.MessageComposeBindingBase;

import com.bluebirdcorp.eptt.android.R;

public final class SendButtonTextWatcher implements TextWatcher {
    public final MessageComposeBindingBase binding;

    public SendButtonTextWatcher(MessageComposeBindingBase binding) {
        this.binding = binding;
    }

    /**
     * Only onTextChanged acts, and the other two callbacks are required by TextWatcher and do
     * nothing.
     */
    @Override
    public void afterTextChanged(final Editable editable) {
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // count is the number of characters just inserted. Typing one letter (count 1) shows the
        // focused icon, and deleting one (count 0) shows the on icon even if text remains.
        binding.imvSend.setImageResource(count > 0 ? R.drawable.email_support_send_focused : R.drawable.email_support_send_on);
    }
}
