/*
 * Creates a CallWidgetViewModel on each get() call from six stored providers, including one for an
 * Android Context. The constructor only keeps the providers. get() resolves each of them once and
 * passes the results in a fixed order. The Context given to the view model is whatever the Context
 * provider yields at that call.
 */
package app.viewmodel;

import android.content.Context;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;
import app.config.ConfigurationManager;

import com.milalia.eptt.android.dialog.DialogFactory;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.viewmodel.CallWidgetViewModel;

import javax.inject.Provider;

public final class CallWidgetViewModelFactory
      implements Provider {
   public final Provider<Context> contextProvider;
   public final Provider<ConnectionFacade> conversationUseCase;
   public final Provider<DefaultCalleeController> presenceUseCase;
   public final Provider<ChannelListUseCase> channelUseCase;
   public final Provider<ConfigurationManager> callDisplayUseCase;
   public final Provider<DialogFactory> dialogFactory;

   /**
    * The stored fields drop the Provider suffix used by the parameters, so
    * this.conversationUseCase, for example, holds a Provider and not a use case.
    */
   public CallWidgetViewModelFactory(Provider<Context> contextProvider,
                                     Provider<ConnectionFacade> conversationUseCaseProvider,
                                     Provider<DefaultCalleeController> presenceUseCaseProvider,
                                     Provider<ChannelListUseCase> channelUseCaseProvider,
                                     Provider<ConfigurationManager> callDisplayUseCaseProvider,
                                     Provider<DialogFactory> dialogFactoryProvider) {
      super();
      this.contextProvider = contextProvider;
      this.conversationUseCase = conversationUseCaseProvider;
      this.presenceUseCase = presenceUseCaseProvider;
      this.channelUseCase = channelUseCaseProvider;
      this.callDisplayUseCase = callDisplayUseCaseProvider;
      this.dialogFactory = dialogFactoryProvider;
   }

   @Override
   public Object get() {
      Context context = this.contextProvider.get();
      // The local names match the field names; the right-hand side uses this. explicitly, so each
      // line still reads the provider field and not the local being declared.
      ConnectionFacade conversationUseCase = this.conversationUseCase.get();
      DefaultCalleeController presenceUseCase = this.presenceUseCase.get();
      ChannelListUseCase channelUseCase = this.channelUseCase.get();
      ConfigurationManager callDisplayUseCase = this.callDisplayUseCase.get();
      DialogFactory dialogFactory = this.dialogFactory.get();
      // The argument order matches the resolve order above and must stay aligned with the
      // CallWidgetViewModel constructor.
      return new CallWidgetViewModel(
            context,
            conversationUseCase,
            presenceUseCase,
            channelUseCase,
            callDisplayUseCase,
            dialogFactory);
   }
}
