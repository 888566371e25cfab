/*
 * Creates TabViewModel instances from six providers: view pager manager, tab fragment controller,
 * connection facade, message use case, dispatcher provider and new-message icon manager. get
 * resolves all six inside one constructor call and returns a new view model each time. Several
 * field names differ from their types: tabStateProvider yields a TabFragmentController and
 * channelUseCaseProvider a MessageUseCase. Match by type when editing.
 */
package app.viewmodel;

import app.call.ConnectionFacade;
import app.call.MessageUseCase;
import app.dispatch.DispatcherProvider;
import app.drawer.dsl.TabFragmentController;
import com.milalia.eptt.android.managers.NewMessageIconManager;
import com.milalia.eptt.android.managers.ViewPagerManager;
import com.milalia.eptt.android.viewmodel.TabViewModel;
import javax.inject.Provider;

/**
 * Raw Provider; callers cast the returned Object to TabViewModel.
 */
public final class TabViewModelFactory implements Provider {
    public final Provider<ViewPagerManager> viewPagerManagerProvider;
    public final Provider<TabFragmentController> tabStateProvider;
    public final Provider<ConnectionFacade> commonUseCaseProvider;
    public final Provider<MessageUseCase> channelUseCaseProvider;
    public final Provider<DispatcherProvider> resourceManagerProvider;
    public final Provider<NewMessageIconManager> newMessageIconManagerProvider;

    public TabViewModelFactory(Provider<ViewPagerManager> viewPagerManagerProvider, Provider<TabFragmentController> tabStateProvider, Provider<ConnectionFacade> commonUseCaseProvider, Provider<MessageUseCase> channelUseCaseProvider, Provider<DispatcherProvider> resourceManagerProvider, Provider<NewMessageIconManager> newMessageIconManagerProvider) {
        this.viewPagerManagerProvider = viewPagerManagerProvider;
        this.tabStateProvider = tabStateProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
        this.channelUseCaseProvider = channelUseCaseProvider;
        this.resourceManagerProvider = resourceManagerProvider;
        this.newMessageIconManagerProvider = newMessageIconManagerProvider;
    }

    @Override
    public Object get() {
        // Java evaluates these arguments left to right, so the providers are called in the listed
        // order. If one throws, the later ones are not called.
        return new TabViewModel(this.viewPagerManagerProvider.get(), this.tabStateProvider.get(), this.commonUseCaseProvider.get(), this.channelUseCaseProvider.get(), this.resourceManagerProvider.get(), this.newMessageIconManagerProvider.get());
    }

}
