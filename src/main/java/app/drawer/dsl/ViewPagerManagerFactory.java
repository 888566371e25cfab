/*
 * Provider that builds a new ViewPagerManager on each get from a Context, the facade, the callee
 * controller and a NewMessageIconController. CallNavigatorFactory takes a ViewPagerManager
 * provider, so this sits upstream of call navigation.
 */
package app.drawer.dsl;

import android.content.Context;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;

import com.milalia.eptt.android.managers.ViewPagerManager;

import javax.inject.Provider;

public final class ViewPagerManagerFactory implements Provider<ViewPagerManager> {
    public final Provider<Context> contextProvider;
    public final Provider<ConnectionFacade> commonUseCaseProvider;
    public final Provider<DefaultCalleeController> callManagerUseCaseProvider;
    public final Provider<NewMessageIconController> newMessageIconControllerProvider;

    public ViewPagerManagerFactory(Provider<Context> contextProvider, Provider<ConnectionFacade> commonUseCaseProvider, Provider<DefaultCalleeController> callManagerUseCaseProvider, Provider<NewMessageIconController> newMessageIconControllerProvider) {
        this.contextProvider = contextProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
        this.callManagerUseCaseProvider = callManagerUseCaseProvider;
        this.newMessageIconControllerProvider = newMessageIconControllerProvider;
    }

    @Override
    public ViewPagerManager get() {
        Context context = this.contextProvider.get();
        ConnectionFacade eCC = this.commonUseCaseProvider.get();
        DefaultCalleeController cc = this.callManagerUseCaseProvider.get();
        // The icon controller is fetched from its provider on every get, so whether managers share
        // one depends on that provider.
        NewMessageIconController iconController = this.newMessageIconControllerProvider.get();

        return new ViewPagerManager(context, eCC, cc, iconController);
    }
}
