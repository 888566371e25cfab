/*
 * Builds a CallNavigator from three injected providers. Each get asks every provider for an
 * instance and constructs a new navigator. The endCallFromMemberScreen flag and override timer
 * entry therefore belong to each result separately.
 */
package app.drawer.dsl;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;

import com.milalia.eptt.android.managers.ViewPagerManager;

import javax.inject.Provider;

public final class CallNavigatorFactory implements Provider<CallNavigator> {
    public final Provider<ConnectionFacade> commonUseCaseProvider;
    public final Provider<DefaultCalleeController> callManagerUseCaseProvider;
    public final Provider<ViewPagerManager> viewPagerManagerProvider;

    public CallNavigatorFactory(Provider<ConnectionFacade> commonUseCaseProvider, Provider<DefaultCalleeController> callManagerUseCaseProvider, Provider<ViewPagerManager> viewPagerManagerProvider) {
        this.commonUseCaseProvider = commonUseCaseProvider;
        this.callManagerUseCaseProvider = callManagerUseCaseProvider;
        this.viewPagerManagerProvider = viewPagerManagerProvider;
    }

    @Override
    public CallNavigator get() {
        ConnectionFacade cuc = this.commonUseCaseProvider.get();
        DefaultCalleeController ccu = this.callManagerUseCaseProvider.get();
        ViewPagerManager vpm = this.viewPagerManagerProvider.get();

        // Argument order follows the constructor: facade, callee controller, then view pager
        // manager.
        return new CallNavigator(cuc, ccu, vpm);
    }
}
