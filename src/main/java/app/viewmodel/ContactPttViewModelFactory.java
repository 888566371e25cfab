/*
 * Creates an InCallViewModel2, not a type named after this factory, from five stored providers.
 * Each get() call resolves the providers once and builds a new view model. The result is typed
 * Object through the raw Provider interface.
 */
package app.viewmodel;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;
import app.call.ListenerUseCase;

import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.viewmodel.PttButtonUseCase;

import javax.inject.Provider;

public final class ContactPttViewModelFactory
      implements Provider {
   public final Provider<ListenerUseCase> callStateUseCase;
   public final Provider<ConnectionFacade> conversationUseCase;
   public final Provider<ContactListUseCase> contactListUseCase;
   public final Provider<DefaultCalleeController> presenceUseCase;
   public final Provider<PttButtonUseCase> pttButtonUseCase;

   public ContactPttViewModelFactory(Provider<ListenerUseCase> callStateUseCaseProvider,
                                     Provider<ConnectionFacade> conversationUseCaseProvider,
                                     Provider<ContactListUseCase> contactListUseCaseProvider,
                                     Provider<DefaultCalleeController> presenceUseCaseProvider,
                                     Provider<PttButtonUseCase> pttButtonUseCaseProvider) {
      super();
      this.callStateUseCase = callStateUseCaseProvider;
      this.conversationUseCase = conversationUseCaseProvider;
      this.contactListUseCase = contactListUseCaseProvider;
      this.presenceUseCase = presenceUseCaseProvider;
      this.pttButtonUseCase = pttButtonUseCaseProvider;
   }

   @Override
   public Object get() {
      // The locals use names unrelated to the fields (stateUsc, thread, calleeList, floorCtrlUsc,
      // buttonUsc); the declared types show which provider each one comes from.
      ListenerUseCase stateUsc = this.callStateUseCase.get();
      ConnectionFacade thread = this.conversationUseCase.get();
      ContactListUseCase calleeList = this.contactListUseCase.get();
      DefaultCalleeController floorCtrlUsc = this.presenceUseCase.get();
      PttButtonUseCase buttonUsc = this.pttButtonUseCase.get();
      // The five values are passed in the same order in which they were resolved, and that order
      // must match the InCallViewModel2 constructor.
      return new InCallViewModel2(stateUsc, thread, calleeList, floorCtrlUsc, buttonUsc);
   }
}
