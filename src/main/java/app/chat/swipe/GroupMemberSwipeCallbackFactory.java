/*
 * Provider that builds a new GroupMemberSwipeCallback on each get(). Its two dependencies are
 * taken from their providers at call time.
 */
package app.chat.swipe;

import app.call.ConnectionFacade;

import com.milalia.eptt.android.managers.ViewPagerManager;

import javax.inject.Provider;

public final class GroupMemberSwipeCallbackFactory implements Provider {
    public final Provider<ViewPagerManager> viewPagerManagerProvider;
    public final Provider<ConnectionFacade> commonUseCaseProvider;

    public GroupMemberSwipeCallbackFactory(
            Provider<ViewPagerManager> viewPagerManagerProvider,
            Provider<ConnectionFacade> commonUseCaseProvider
    ) {
        this.viewPagerManagerProvider = viewPagerManagerProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
    }

    @Override
    public Object get() {
        ViewPagerManager vpm = this.viewPagerManagerProvider.get();
        ConnectionFacade commonUseCase = this.commonUseCaseProvider.get();
        return new GroupMemberSwipeCallback(vpm, commonUseCase);
    }

}
