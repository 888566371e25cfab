/*
 * Creates a PttActivityViewModel from six stored providers. The constructor only keeps the
 * providers. Each get() call resolves every provider once, in field order, and passes the results
 * positionally into a new view model. The field uiStateHolder supplies a NewMessageIconController
 * and activityStateUseCase supplies a ConfigurationUpdater, so the type parameters, not the names,
 * identify each dependency.
 */
package app.viewmodel;

import app.call.ConfigurationUpdater;
import app.call.ConnectionFacade;
import app.call.ListenerUseCase;
import app.drawer.dsl.NewMessageIconController;

import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.domain.channels.sdklisteners.UiChannelSelectorObserver;
import com.milalia.eptt.android.viewmodel.PttActivityViewModel;

import javax.inject.Provider;

public final class PttActivityViewModelFactory
      implements Provider {
   public final Provider<ListenerUseCase> callStateUseCase;
   public final Provider<DefaultCalleeUseCase> defaultCalleeUseCase;
   public final Provider<ConnectionFacade> conversationUseCase;
   public final Provider<ConfigurationUpdater> activityStateUseCase;
   public final Provider<UiChannelSelectorObserver> channelSelectorObserver;
   public final Provider<NewMessageIconController> uiStateHolder;

   /**
    * Parameters map one to one onto fields in declaration order, and no provider is called here.
    */
   public PttActivityViewModelFactory(Provider<ListenerUseCase> callStateUseCaseProvider,
                                      Provider<DefaultCalleeUseCase> defaultCalleeUseCaseProvider,
                                      Provider<ConnectionFacade> conversationUseCaseProvider,
                                      Provider<ConfigurationUpdater> activityStateUseCaseProvider,
                                      Provider<UiChannelSelectorObserver> channelSelectorObserverProvider,
                                      Provider<NewMessageIconController> uiStateHolderProvider) {
      super();
      this.callStateUseCase = callStateUseCaseProvider;
      this.defaultCalleeUseCase = defaultCalleeUseCaseProvider;
      this.conversationUseCase = conversationUseCaseProvider;
      this.activityStateUseCase = activityStateUseCaseProvider;
      this.channelSelectorObserver = channelSelectorObserverProvider;
      this.uiStateHolder = uiStateHolderProvider;
   }

   @Override
   public Object get() {
      // Providers are resolved in the same order the constructor arguments expect. If one throws,
      // no view model is created.
      ListenerUseCase stateUsc = this.callStateUseCase.get();
      DefaultCalleeUseCase calleeUsc = this.defaultCalleeUseCase.get();
      // The locals conversationUseCase and uiStateHolder reuse field names; the explicit this. on
      // the right still reads the provider field.
      ConnectionFacade conversationUseCase = this.conversationUseCase.get();
      ConfigurationUpdater activityState = this.activityStateUseCase.get();
      UiChannelSelectorObserver channelSelector = this.channelSelectorObserver.get();
      NewMessageIconController uiStateHolder = this.uiStateHolder.get();
      return new PttActivityViewModel(
            stateUsc,
            calleeUsc,
            conversationUseCase,
            activityState,
            channelSelector,
            uiStateHolder);
   }
}
