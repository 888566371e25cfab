/*
 * Provider that builds a new GroupSwipeCallback on each get(). The view pager manager, call
 * navigator and connection facade come from their providers in that order.
 */
package app.chat.swipe;

import app.call.ConnectionFacade;
import app.drawer.dsl.CallNavigator;

import com.milalia.eptt.android.managers.ViewPagerManager;

import javax.inject.Provider;

public final class GroupSwipeCallbackFactory implements Provider {

    public final Provider<ViewPagerManager> viewPagerManagerProvider;
    public final Provider<CallNavigator> cwTabNavProvider;
    public final Provider<ConnectionFacade> commonUseCaseProvider;

    public GroupSwipeCallbackFactory(
            Provider<ViewPagerManager> viewPagerManagerProvider,
            Provider<CallNavigator> cwTabNavProvider,
            Provider<ConnectionFacade> commonUseCaseProvider
    ) {
        this.viewPagerManagerProvider = viewPagerManagerProvider;
        this.cwTabNavProvider = cwTabNavProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
    }

    @Override
    public Object get() {
        ViewPagerManager vpm = this.viewPagerManagerProvider.get();
        CallNavigator cwTabNav = this.cwTabNavProvider.get();
        ConnectionFacade commonUseCase = this.commonUseCaseProvider.get();
        return new GroupSwipeCallback(vpm, cwTabNav, commonUseCase);
    }

}
