/*
 * Builds a new InCallViewModel on each get(), drawing each of its seven dependencies from its own
 * provider in the order the constructor takes them. The ListenerUseCase is passed to the
 * constructor, which does not keep it. Since the constructor sets InCallListener.viewModel, each
 * get() also makes the new instance the one that receives message batches. No instance is cached,
 * so two get() calls give two view models with separate call state.
 */
package app.viewmodel;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;
import app.call.ListenerUseCase;
import app.call.MessageUseCase;
import app.call.ValueChannel;
import app.drawer.dsl.CallNavigator;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import javax.inject.Provider;

public final class InCallViewModelProvider implements Provider {

  /**
   * Supplies the ListenerUseCase handed to the constructor's first parameter.
   */
  public final Provider<ListenerUseCase> listenerProvider;
  public final Provider<ValueChannel> convThreadUseCaseProvider;
  public final Provider<MessageUseCase> messageUseCaseProvider;
  public final Provider<ConnectionFacade> commonUseCaseProvider;
  public final Provider<DefaultCalleeController> callMngUseCaseProvider;
  public final Provider<ChannelListUseCase> channelListUseCaseProvider;
  /**
   * Supplies the navigator that endCall uses to report the end reason.
   */
  public final Provider<CallNavigator> inCallWidgetNavProvider;

  public InCallViewModelProvider(final Provider<ListenerUseCase> listenerProvider,
                                 final Provider<ValueChannel> convThreadUseCaseProvider,
                                 final Provider<MessageUseCase> messageUseCaseProvider,
                                 final Provider<ConnectionFacade> commonUseCaseProvider,
                                 final Provider<DefaultCalleeController> callMngUseCaseProvider,
                                 final Provider<ChannelListUseCase> channelListUseCaseProvider,
                                 final Provider<CallNavigator> inCallWidgetNavProvider) {
    this.listenerProvider = listenerProvider;
    this.convThreadUseCaseProvider = convThreadUseCaseProvider;
    this.messageUseCaseProvider = messageUseCaseProvider;
    this.commonUseCaseProvider = commonUseCaseProvider;
    this.callMngUseCaseProvider = callMngUseCaseProvider;
    this.channelListUseCaseProvider = channelListUseCaseProvider;
    this.inCallWidgetNavProvider = inCallWidgetNavProvider;
  }

  @Override
  public Object get() {
    // Each provider is asked once per get(), in constructor-parameter order.
    final ListenerUseCase listener = listenerProvider.get();
    final ValueChannel convThreadUseCase = convThreadUseCaseProvider.get();
    final MessageUseCase messageUseCase = messageUseCaseProvider.get();
    final ConnectionFacade commonUseCase = commonUseCaseProvider.get();
    final DefaultCalleeController callMngUseCase = callMngUseCaseProvider.get();
    final ChannelListUseCase channelListUseCase = channelListUseCaseProvider.get();
    final CallNavigator inCallWidgetNav = inCallWidgetNavProvider.get();

    // Argument order must match the constructor's parameters; the types differ, so a swap fails to
    // compile.
    return new InCallViewModel(listener, convThreadUseCase, messageUseCase, commonUseCase, callMngUseCase, channelListUseCase, inCallWidgetNav);
  }
}
