/*
 * Watches the email text and, whenever it becomes empty, opens the account picker if GET_ACCOUNTS
 * is granted. It never requests the permission itself, and only afterTextChanged does any work.
 */
package app.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import b.a.a.a.permission.PermissionHelper;
import com.milalia.eptt.android.fragment.EmailSupportFragment;

public final class EmailSupportTextWatcher implements TextWatcher {
    public final EmailSupportFragment fragment;

    public EmailSupportTextWatcher(EmailSupportFragment fragment) {
        this.fragment = fragment;
    }

    public void afterTextChanged(Editable editable) {
        // A null editable counts as empty. Deleting the last character opens the picker; typing
        // into a non-empty field does not.
        if ((editable == null || editable.length() == 0 ? 1 : 0) != 0) {
            EmailSupportFragment $this$apply = this.fragment;
            String[] PERMISSION_ACCOUNTS = {"android.permission.GET_ACCOUNTS"};
            if (PermissionHelper.isGranted($this$apply.getContext(), PERMISSION_ACCOUNTS[0])) {
                this.fragment.launchAccountPicker();
            }
        }
    }

    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
