/*
 * When the support form's email field gains focus while the email is empty, launches the account
 * picker if GET_ACCOUNTS is already granted. Otherwise it asks for that permission through the
 * fragment's permission factory with request code 10. Losing focus, or gaining it with an email
 * already entered, does nothing.
 */
package app.ui.listeners;

import android.view.View;

import b.a.a.a.permission.PermissionHelper;
import com.milalia.eptt.android.di.base.BaseFragment;
import com.milalia.eptt.android.fragment.EmailSupportFragment;

public final class EmailFocusPermissionListener implements View.OnFocusChangeListener {
    public final EmailSupportFragment fragment;

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            EmailSupportFragment $this$apply = this.fragment;
            if ($this$apply.isEmailEmpty()) {
                // The array holds a single permission. Only its first entry is checked, but the
                // whole array is passed to the request.
                String[] PERMISSION_ACCOUNTS = {"android.permission.GET_ACCOUNTS"};
                // The permission check uses the fragment's getContext() result.
                if (PermissionHelper.isGranted(this.fragment.getContext(), PERMISSION_ACCOUNTS[0])) {
                    this.fragment.launchAccountPicker();
                } else {
                    BaseFragment baseFragment = this.fragment;
                    baseFragment.getPermissionFactory().requestPermissionsFromFragment(baseFragment, PERMISSION_ACCOUNTS, 10, true, false, false);
                }
            }
        }
    }

    public EmailFocusPermissionListener(EmailSupportFragment fragment) {
        this.fragment = fragment;
    }
}
