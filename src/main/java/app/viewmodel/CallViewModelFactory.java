/*
 * Builds a CallViewModel from nineteen stored providers. The constructor only keeps the providers
 * and resolves nothing. Each get() call resolves every provider once, in field order, and passes
 * the results into a new CallViewModel. Whether two view models share dependency instances depends
 * on how each provider is bound elsewhere, not on this class. Because it implements the raw
 * Provider type, get() returns Object and the caller must cast the result to CallViewModel.
 */
package app.viewmodel;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;
import app.call.GroupDndUseCase;
import app.call.ListenerUseCase;
import app.call2.CallEventSource;
import app.call2.ContactCallInitiator;
import app.call2.OriginateChannelCall;
import app.call2.OriginateDefaultCalleeCall;
import app.call2.OriginateGroupCall;
import app.call2.OriginateGroupMemberCall;
import app.call2.OriginateRecentCall;
import app.config.ConfigurationManager;
import app.ui.status.PttButtonStates;

import com.milalia.eptt.android.dialog.DialogFactory;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.viewState.AppViewStateManager;
import com.milalia.eptt.android.viewmodel.CallViewModel;
import com.milalia.eptt.android.viewmodel.PttButtonUseCase;

import javax.inject.Provider;

/**
 * Implements the raw javax.inject.Provider rather than Provider<CallViewModel>, so the compiler
 * does not check the result type here; a wrong cast would only fail at the caller.
 */
public final class CallViewModelFactory
      implements Provider {
   /**
    * Each dependency is identified by the type parameter of its provider, not by the field name;
    * for example, callTimerProvider supplies OriginateChannelCall and callDisplayProvider supplies
    * ConfigurationManager.
    */
   public final Provider<ContactCallInitiator> callStateMachineProvider;
   public final Provider<OriginateChannelCall> callTimerProvider;
   public final Provider<OriginateGroupCall> callSignalProvider;
   public final Provider<OriginateGroupMemberCall> callAudioProvider;
   public final Provider<OriginateRecentCall> callStatusProvider;
   public final Provider<OriginateDefaultCalleeCall> callRecordProvider;
   public final Provider<GroupDndUseCase> sessionProvider;
   public final Provider<PttButtonUseCase> pttButtonProvider;
   public final Provider<ConfigurationManager> callDisplayProvider;
   public final Provider<CallEventSource> callMediaProvider;
   public final Provider<DefaultCalleeController> callStateProvider;
   public final Provider<DefaultCalleeUseCase> defaultCalleeProvider;
   public final Provider<ChannelListUseCase> channelListProvider;
   public final Provider<ListenerUseCase> callSessionProvider;
   public final Provider<ConnectionFacade> conversationProvider;
   public final Provider<ContactListUseCase> contactListProvider;
   public final Provider<DialogFactory> dialogFactoryProvider;
   public final Provider<PttButtonStates> viewStateStoreProvider;
   public final Provider<AppViewStateManager> viewStateManagerProvider;

   /**
    * Only stores references, so building the factory creates no dependencies, and a provider that
    * cannot supply its object fails only when get() runs. Parameters are assigned to fields one to
    * one in the same order.
    */
   public CallViewModelFactory(Provider<ContactCallInitiator> callStateMachineProvider,
                               Provider<OriginateChannelCall> callTimerProvider,
                               Provider<OriginateGroupCall> callSignalProvider,
                               Provider<OriginateGroupMemberCall> callAudioProvider,
                               Provider<OriginateRecentCall> callStatusProvider,
                               Provider<OriginateDefaultCalleeCall> callRecordProvider,
                               Provider<GroupDndUseCase> sessionProvider,
                               Provider<PttButtonUseCase> pttButtonProvider,
                               Provider<ConfigurationManager> callDisplayProvider,
                               Provider<CallEventSource> callMediaProvider,
                               Provider<DefaultCalleeController> callStateProvider,
                               Provider<DefaultCalleeUseCase> defaultCalleeProvider,
                               Provider<ChannelListUseCase> channelListProvider,
                               Provider<ListenerUseCase> callSessionProvider,
                               Provider<ConnectionFacade> conversationProvider,
                               Provider<ContactListUseCase> contactListProvider,
                               Provider<DialogFactory> dialogFactoryProvider,
                               Provider<PttButtonStates> viewStateStoreProvider,
                               Provider<AppViewStateManager> viewStateManagerProvider) {
      super();
      this.callStateMachineProvider = callStateMachineProvider;
      this.callTimerProvider = callTimerProvider;
      this.callSignalProvider = callSignalProvider;
      this.callAudioProvider = callAudioProvider;
      this.callStatusProvider = callStatusProvider;
      this.callRecordProvider = callRecordProvider;
      this.sessionProvider = sessionProvider;
      this.pttButtonProvider = pttButtonProvider;
      this.callDisplayProvider = callDisplayProvider;
      this.callMediaProvider = callMediaProvider;
      this.callStateProvider = callStateProvider;
      this.defaultCalleeProvider = defaultCalleeProvider;
      this.channelListProvider = channelListProvider;
      this.callSessionProvider = callSessionProvider;
      this.conversationProvider = conversationProvider;
      this.contactListProvider = contactListProvider;
      this.dialogFactoryProvider = dialogFactoryProvider;
      this.viewStateStoreProvider = viewStateStoreProvider;
      this.viewStateManagerProvider = viewStateManagerProvider;
   }

   /**
    * Returns a freshly constructed CallViewModel each time and caches nothing between calls.
    */
   @Override
   public Object get() {
      // All nineteen providers are resolved before the constructor runs; if any of them throws,
      // get() aborts and no CallViewModel is built.
      ContactCallInitiator callStateMachine = this.callStateMachineProvider.get();
      OriginateChannelCall callTimer = this.callTimerProvider.get();
      OriginateGroupCall callSignal = this.callSignalProvider.get();
      OriginateGroupMemberCall callAudio = this.callAudioProvider.get();
      OriginateRecentCall callStatus = this.callStatusProvider.get();
      OriginateDefaultCalleeCall callRecord = this.callRecordProvider.get();
      GroupDndUseCase session = this.sessionProvider.get();
      PttButtonUseCase pttButtonUsc = this.pttButtonProvider.get();
      ConfigurationManager callDisplay = this.callDisplayProvider.get();
      CallEventSource callMediaUsc = this.callMediaProvider.get();
      DefaultCalleeController callStateUsc = this.callStateProvider.get();
      DefaultCalleeUseCase defaultCalleeUsc = this.defaultCalleeProvider.get();
      ChannelListUseCase channelListUsc = this.channelListProvider.get();
      ListenerUseCase callSessionUSC = this.callSessionProvider.get();
      ConnectionFacade conversationUseCase = this.conversationProvider.get();
      ContactListUseCase contactListUseCase = this.contactListProvider.get();
      DialogFactory dialogFactory = this.dialogFactoryProvider.get();
      PttButtonStates viewStateStore = this.viewStateStoreProvider.get();
      AppViewStateManager viewStateManager = this.viewStateManagerProvider.get();
      // Arguments are positional and must follow the parameter order of the CallViewModel
      // constructor. When adding or removing a dependency, the field, the constructor parameter,
      // the resolve line and this argument all have to change together.
      return new CallViewModel(
            callStateMachine,
            callTimer,
            callSignal,
            callAudio,
            callStatus,
            callRecord,
            session,
            pttButtonUsc,
            callDisplay,
            callMediaUsc,
            callStateUsc,
            defaultCalleeUsc,
            channelListUsc,
            callSessionUSC,
            conversationUseCase,
            contactListUseCase,
            dialogFactory,
            viewStateStore,
            viewStateManager);
   }
}
