/*
 * On each configuration change, passes one feature flag to the contact list use case and then
 * refreshes the contacts so the list reflects that flag.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.ContactListFragment;
import com.milalia.eptt.android.viewmodel.ContactListViewModel;
import com.milalia.eptt.core.common.Configuration;

import kotlin.jvm.internal.Intrinsics;

public final class ConfigurationObserver<T> implements Observer<Configuration> {
    public final ContactListFragment fragment;

    public ConfigurationObserver(final ContactListFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(Configuration configuration) {
        // The flag is featureKeys[3]. A null configuration or null featureKeys gives false, and an
        // array with fewer than four entries throws ArrayIndexOutOfBoundsException.
        boolean gpsTrackingEnabledForMe = configuration != null && configuration.featureKeys != null && configuration.featureKeys[3];
        ContactListViewModel contactListViewModel = fragment.contactListViewModel;
        // An unset contactListViewModel throws UninitializedPropertyAccessException, so the throw
        // null after it is never reached.
        if (contactListViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("contactListViewModel");
            throw null;
        }
        contactListViewModel.getContactListUseCase().setFeatureEnabled(gpsTrackingEnabledForMe);
        fragment.refreshContacts();
    }
}
