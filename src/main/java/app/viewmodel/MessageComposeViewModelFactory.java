/*
 * Creates a MessageComposeViewModel from eight stored providers. The constructor only keeps the
 * providers. Each get() call resolves all eight once, in field order, and passes them positionally
 * into a new view model. Field names do not describe what they supply: messageUseCase provides a
 * DispatcherProvider, sendUseCase a ContactResolver, threadUseCase a ValueChannel and imageUseCase
 * a TunableConfig, so go by the type parameters.
 */
package app.viewmodel;

import app.call.ConnectionFacade;
import app.call.ValueChannel;
import app.chat.ContactResolver;
import app.call.MessageUseCase;
import app.dispatch.DispatcherProvider;
import app.tunables.TunableConfig;

import com.milalia.eptt.android.images.SendImageHelper;
import com.milalia.eptt.android.messaging.MessageRepo;
import com.milalia.eptt.android.viewmodel.MessageComposeViewModel;

import javax.inject.Provider;

/**
 * The raw Provider interface makes get() return Object, so the caller must cast to
 * MessageComposeViewModel.
 */
public final class MessageComposeViewModelFactory
      implements Provider {
   public final Provider<ConnectionFacade> conversationUseCase;
   public final Provider<DispatcherProvider> messageUseCase;
   public final Provider<MessageUseCase> composeUseCase;
   public final Provider<ContactResolver> sendUseCase;
   public final Provider<ValueChannel> threadUseCase;
   public final Provider<MessageRepo> messageRepo;
   public final Provider<SendImageHelper> sendImageHelper;
   public final Provider<TunableConfig> imageUseCase;

   /**
    * Each parameter is assigned to the field that sits in the same position. The fields keep the
    * parameter names without the Provider suffix.
    */
   public MessageComposeViewModelFactory(Provider<ConnectionFacade> conversationUseCaseProvider,
                                         Provider<DispatcherProvider> messageUseCaseProvider,
                                         Provider<MessageUseCase> composeUseCaseProvider,
                                         Provider<ContactResolver> sendUseCaseProvider,
                                         Provider<ValueChannel> threadUseCaseProvider,
                                         Provider<MessageRepo> messageRepoProvider,
                                         Provider<SendImageHelper> sendImageHelperProvider,
                                         Provider<TunableConfig> imageUseCaseProvider) {
      super();
      this.conversationUseCase = conversationUseCaseProvider;
      this.messageUseCase = messageUseCaseProvider;
      this.composeUseCase = composeUseCaseProvider;
      this.sendUseCase = sendUseCaseProvider;
      this.threadUseCase = threadUseCaseProvider;
      this.messageRepo = messageRepoProvider;
      this.sendImageHelper = sendImageHelperProvider;
      this.imageUseCase = imageUseCaseProvider;
   }

   @Override
   public Object get() {
      // Every provider is resolved before construction, so an exception from any one of them
      // prevents the view model from being created.
      ConnectionFacade connection = this.conversationUseCase.get();
      DispatcherProvider dispatcher = this.messageUseCase.get();
      MessageUseCase messaging = this.composeUseCase.get();
      ContactResolver send = this.sendUseCase.get();
      ValueChannel thread = this.threadUseCase.get();
      // The locals messageRepo and sendImageHelper share names with fields; the explicit this.
      // keeps these two lines reading the provider fields.
      MessageRepo messageRepo = this.messageRepo.get();
      SendImageHelper sendImageHelper = this.sendImageHelper.get();
      TunableConfig imageUseCase = this.imageUseCase.get();
      // The argument order must match the parameter order of the MessageComposeViewModel
      // constructor.
      return new MessageComposeViewModel(
              connection,
              dispatcher,
              messaging,
              send,
              thread,
              messageRepo,
              sendImageHelper,
              imageUseCase);
   }
}
