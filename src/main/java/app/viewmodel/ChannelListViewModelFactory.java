/*
 * Builds a ChannelListViewModel from eight injected providers. The constructor only stores the
 * providers. Each call to get asks every provider for a value, in field order, and passes the
 * eight results in that same order to the view model constructor. Nothing is cached, so each call
 * returns a new view model, and any sharing of dependencies between view models depends on the
 * providers themselves.
 */
package app.viewmodel;

import android.content.Context;

import app.call.ConnectionFacade;
import app.call.GroupDndUseCase;
import app.domain.channels.GroupFilter;
import app.call.MessageUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.domain.channels.sdklisteners.ChannelCallManagerObserver;
import com.milalia.eptt.android.domain.channels.sdklisteners.UiChannelSelectorObserver;
import com.milalia.eptt.android.viewmodel.ChannelListViewModel;
import javax.inject.Provider;

/**
 * Implements the raw Provider type, so get is typed Object and callers must cast the result to
 * ChannelListViewModel.
 */
public final class ChannelListViewModelFactory implements Provider {
  public final Provider<android.content.Context> contextProvider;
  public final Provider<com.milalia.eptt.android.domain.channels.ChannelListUseCase> channelListUseCaseProvider;
  public final Provider<ConnectionFacade> commonUseCaseProvider;
  public final Provider<GroupDndUseCase> groupUseCaseProvider;
  public final Provider<MessageUseCase> channelUseCaseProvider;
  public final Provider<GroupFilter> channelSelectorProvider;
  public final Provider<com.milalia.eptt.android.domain.channels.sdklisteners.ChannelCallManagerObserver> channelCallManagerObserverProvider;
  public final Provider<com.milalia.eptt.android.domain.channels.sdklisteners.UiChannelSelectorObserver> uiChannelSelectorObserverProvider;

  /**
   * Each parameter is stored in the field of the same name, and none is called here, so
   * dependencies are resolved only when get runs.
   */
  public ChannelListViewModelFactory(Provider<Context> contextProvider, Provider<com.milalia.eptt.android.domain.channels.ChannelListUseCase> channelListUseCaseProvider, Provider<ConnectionFacade> commonUseCaseProvider, Provider<GroupDndUseCase> groupUseCaseProvider, Provider<MessageUseCase> channelUseCaseProvider, Provider<GroupFilter> channelSelectorProvider, Provider<com.milalia.eptt.android.domain.channels.sdklisteners.ChannelCallManagerObserver> channelCallManagerObserverProvider, Provider<com.milalia.eptt.android.domain.channels.sdklisteners.UiChannelSelectorObserver> uiChannelSelectorObserverProvider) {
    this.contextProvider = contextProvider;
    this.channelListUseCaseProvider = channelListUseCaseProvider;
    this.commonUseCaseProvider = commonUseCaseProvider;
    this.groupUseCaseProvider = groupUseCaseProvider;
    this.channelUseCaseProvider = channelUseCaseProvider;
    this.channelSelectorProvider = channelSelectorProvider;
    this.channelCallManagerObserverProvider = channelCallManagerObserverProvider;
    this.uiChannelSelectorObserverProvider = uiChannelSelectorObserverProvider;
  }

  @Override
  public Object get() {
    // All values are fetched before the constructor runs. If any provider throws, no view model is
    // built and the remaining providers are not called.
    Context context = contextProvider.get();
    ChannelListUseCase channelListUseCase = channelListUseCaseProvider.get();
    ConnectionFacade commonUseCase =  commonUseCaseProvider.get();
    GroupDndUseCase groupUseCase = groupUseCaseProvider.get();
    MessageUseCase channelUseCase = channelUseCaseProvider.get();
    GroupFilter channelSelector = channelSelectorProvider.get();
    ChannelCallManagerObserver channelCallManagerObserver = channelCallManagerObserverProvider.get();
    UiChannelSelectorObserver uiChannelSelectorObserver = uiChannelSelectorObserverProvider.get();

    // Positions must match the ChannelListViewModel constructor. Several local names do not
    // describe their types, for example channelSelector holds a GroupFilter and commonUseCase a
    // ConnectionFacade, so match arguments by type, not by name.
    return new ChannelListViewModel(
        context,
        channelListUseCase,
        commonUseCase,
        groupUseCase,
        channelUseCase,
        channelSelector,
        channelCallManagerObserver,
        uiChannelSelectorObserver
    );

  }
}
