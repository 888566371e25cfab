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
import w0.a.a_2;

/**
 * Provider that creates a new ChannelListViewModel on each get(); several fields use fully
 * qualified type names for the same types imported above.
 */
public final class ChannelListViewModelFactory implements a_2 {
  public final a_2<android.content.Context> contextProvider;
  public final a_2<com.milalia.eptt.android.domain.channels.ChannelListUseCase> channelListUseCaseProvider;
  public final a_2<ConnectionFacade> commonUseCaseProvider;
  public final a_2<GroupDndUseCase> groupUseCaseProvider;
  public final a_2<MessageUseCase> channelUseCaseProvider;
  public final a_2<GroupFilter> channelSelectorProvider;
  public final a_2<com.milalia.eptt.android.domain.channels.sdklisteners.ChannelCallManagerObserver> channelCallManagerObserverProvider;
  public final a_2<com.milalia.eptt.android.domain.channels.sdklisteners.UiChannelSelectorObserver> uiChannelSelectorObserverProvider;

  /**
   * Eight providers, in the same order as the ChannelListViewModel constructor arguments.
   */
  public ChannelListViewModelFactory(a_2<Context> contextProvider, a_2<com.milalia.eptt.android.domain.channels.ChannelListUseCase> channelListUseCaseProvider, a_2<ConnectionFacade> commonUseCaseProvider, a_2<GroupDndUseCase> groupUseCaseProvider, a_2<MessageUseCase> channelUseCaseProvider, a_2<GroupFilter> channelSelectorProvider, a_2<com.milalia.eptt.android.domain.channels.sdklisteners.ChannelCallManagerObserver> channelCallManagerObserverProvider, a_2<com.milalia.eptt.android.domain.channels.sdklisteners.UiChannelSelectorObserver> uiChannelSelectorObserverProvider) {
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
    // Every provider is resolved on each call, in field order, before construction.
    Context context = contextProvider.get();
    ChannelListUseCase channelListUseCase = channelListUseCaseProvider.get();
    ConnectionFacade commonUseCase =  commonUseCaseProvider.get();
    GroupDndUseCase groupUseCase = groupUseCaseProvider.get();
    MessageUseCase channelUseCase = channelUseCaseProvider.get();
    GroupFilter channelSelector = channelSelectorProvider.get();
    ChannelCallManagerObserver channelCallManagerObserver = channelCallManagerObserverProvider.get();
    UiChannelSelectorObserver uiChannelSelectorObserver = uiChannelSelectorObserverProvider.get();

    // Arguments are positional; the two observer types must stay in this order, last.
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
