/*
 * Provider that builds a new ChannelSwipeCallback on each get(). It pulls the view pager manager
 * and connection facade from their own providers at that moment.
 */
package app.chat.swipe;

import app.call.ConnectionFacade;

import com.milalia.eptt.android.managers.ViewPagerManager;

import javax.inject.Provider;

public final class ChannelSwipeCallbackFactory implements Provider {

    public final Provider<ViewPagerManager> viewPagerManagerProvider;
    public final Provider<ConnectionFacade> commonUseCaseProvider;

    public ChannelSwipeCallbackFactory(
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
        return new ChannelSwipeCallback(vpm, commonUseCase);
    }

}
