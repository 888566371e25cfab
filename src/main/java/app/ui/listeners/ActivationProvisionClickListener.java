/*
 * On a click, shows an alert with provisioning instructions. The title and message come from the
 * activation fragment's string resources and are passed to the fragment's dialog helper.
 */
package app.ui.listeners;

import android.content.Context;
import android.view.View;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.fragment.ActivationFragment;

public final class ActivationProvisionClickListener implements View.OnClickListener {
        public final ActivationFragment fragment;

        public ActivationProvisionClickListener(ActivationFragment activationFragment) {
            this.fragment = activationFragment;
        }

        @Override // android.view.View.OnClickListener
        public final void onClick(View view) {
            ActivationFragment activationFragment = this.fragment;
            String title = activationFragment.getString(R.string.alert);
            String appName = this.fragment.getString(com.britetia.csmlib.R.string.app_name);
            // The instructions resource is formatted with the app name as its arguments, so the
            // message text names the app.
            String message = this.fragment.getString(R.string.provision_instructions, appName, this.fragment.getString(com.britetia.csmlib.R.string.app_name));
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(message, "getString(\n             …p_name)\n                )");
            Context context = this.fragment.getContext();
            // The dialog is tagged "PROVISION_INSTRUCTIONS". When the fragment has no context, for
            // example once it is detached, the OK label passed is null.
            activationFragment.showAlertDialog(title, message, "PROVISION_INSTRUCTIONS", context != null ? context.getString(R.string.ok) : null);
        }
    }
