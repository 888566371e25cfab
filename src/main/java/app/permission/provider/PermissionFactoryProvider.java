/*
 * Supplies PermissionFactory instances through javax.inject. Each one is made with the no-argument
 * constructor and then gets its commonUseCase and dialogFactory fields set from the two wrapped
 * providers.
 */
package app.permission.provider;

import app.call.ConnectionFacade;

import com.milalia.eptt.android.dialog.DialogFactory;
import com.milalia.eptt.android.permissions.PermissionFactory;

import javax.inject.Provider;

public final class PermissionFactoryProvider implements Provider {
    public final Provider<ConnectionFacade> commonUscProvider;
    public final Provider<DialogFactory> dialogFactoryProvider;

    public PermissionFactoryProvider(Provider<ConnectionFacade> commonUscProvider, Provider<DialogFactory> dialogFactoryProvider) {
        this.commonUscProvider = commonUscProvider;
        this.dialogFactoryProvider = dialogFactoryProvider;
    }

    @Override
    public Object get() {
        // The dependencies are set by field assignment after construction rather than passed to
        // the constructor. The factory is returned only after both fields are filled, with the
        // facade fetched first and the dialog factory second.
        PermissionFactory permissionFactory = new PermissionFactory();
        Provider<ConnectionFacade> provider = this.commonUscProvider;
        ConnectionFacade connectionFacade = provider.get();
        permissionFactory.commonUseCase = connectionFacade;
        PermissionFactory instance = permissionFactory;
        Provider<DialogFactory> provider2 = this.dialogFactoryProvider;
        DialogFactory dialogFactory = provider2.get();
        instance.dialogFactory = dialogFactory;
        return instance;
    }
}
