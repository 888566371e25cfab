/*
 * Creates a MessageListViewModel from three stored providers on each get() call. It resolves each
 * provider once and passes the results in order. The field messageUseCase supplies a
 * DispatcherProvider and composeUseCase supplies a MessageUseCase.
 */
package app.viewmodel;

import app.call.ConnectionFacade;
import app.call.MessageUseCase;
import app.dispatch.DispatcherProvider;

import com.milalia.eptt.android.viewmodel.MessageListViewModel;

import javax.inject.Provider;

public final class MessageListViewModelFactory
      implements Provider {
   public final Provider<MessageUseCase> composeUseCase;
   public final Provider<DispatcherProvider> messageUseCase;
   public final Provider<ConnectionFacade> conversationUseCase;

   public MessageListViewModelFactory(Provider<MessageUseCase> composeUseCaseProvider,
                                      Provider<DispatcherProvider> messageUseCaseProvider,
                                      Provider<ConnectionFacade> conversationUseCaseProvider) {
      super();
      this.composeUseCase = composeUseCaseProvider;
      this.messageUseCase = messageUseCaseProvider;
      this.conversationUseCase = conversationUseCaseProvider;
   }

   @Override
   public Object get() {
      // These three values are passed as the messaging, dispatcher and connection arguments, in
      // that order.
      MessageUseCase messaging = this.composeUseCase.get();
      DispatcherProvider dispatcher = this.messageUseCase.get();
      ConnectionFacade thread = this.conversationUseCase.get();
      return new MessageListViewModel(messaging, dispatcher, thread);
   }
}
