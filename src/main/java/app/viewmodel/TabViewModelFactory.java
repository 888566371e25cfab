package app.viewmodel;

import app.call.ConnectionFacade;
import app.call.MessageUseCase;
import app.dispatch.DispatcherProvider;
import app.drawer.dsl.TabFragmentController;
import com.milalia.eptt.android.managers.NewMessageIconManager;
import com.milalia.eptt.android.managers.ViewPagerManager;
import com.milalia.eptt.android.viewmodel.TabViewModel;
import w0.a.a_2;

/**
 * Provider creating a new TabViewModel on each get().
 */
public final class TabViewModelFactory implements a_2 {
    public final a_2<ViewPagerManager> viewPagerManagerProvider;
    public final a_2<TabFragmentController> tabStateProvider;
    public final a_2<ConnectionFacade> commonUseCaseProvider;
    public final a_2<MessageUseCase> channelUseCaseProvider;
    public final a_2<DispatcherProvider> resourceManagerProvider;
    public final a_2<NewMessageIconManager> newMessageIconManagerProvider;

    public TabViewModelFactory(a_2<ViewPagerManager> viewPagerManagerProvider, a_2<TabFragmentController> tabStateProvider, a_2<ConnectionFacade> commonUseCaseProvider, a_2<MessageUseCase> channelUseCaseProvider, a_2<DispatcherProvider> resourceManagerProvider, a_2<NewMessageIconManager> newMessageIconManagerProvider) {
        this.viewPagerManagerProvider = viewPagerManagerProvider;
        this.tabStateProvider = tabStateProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
        this.channelUseCaseProvider = channelUseCaseProvider;
        this.resourceManagerProvider = resourceManagerProvider;
        this.newMessageIconManagerProvider = newMessageIconManagerProvider;
    }

    @Override
    public Object get() {
        // Providers are resolved left to right in the argument list, which is their declaration
        // order.
        return new TabViewModel(this.viewPagerManagerProvider.get(), this.tabStateProvider.get(), this.commonUseCaseProvider.get(), this.channelUseCaseProvider.get(), this.resourceManagerProvider.get(), this.newMessageIconManagerProvider.get());
    }

}
