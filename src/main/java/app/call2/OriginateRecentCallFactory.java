/*
 * Builds an `OriginateRecentCall` each time a caller asks for one and returns it typed only as
 * `Object`. Only the group DND use case goes through the constructor. The other six dependencies
 * are written into the initiator's fields afterwards, each from its own injected provider. Each
 * `get()` asks every provider again and does no caching, so repeated calls give separate
 * initiators.
 */
package app.call2;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;
import app.call.GroupDndUseCase;

import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;

import javax.inject.Provider;

public final class OriginateRecentCallFactory implements Provider {
   public final Provider<GroupDndUseCase> groupDndUseCaseProvider;
   public final Provider<ConnectionFacade> connectionFacadeProvider;
   public final Provider<DefaultCalleeUseCase> defaultCalleeUseCaseProvider;
   public final Provider<DefaultCalleeController> defaultCalleeControllerProvider;
   public final Provider<ContactListUseCase> contactListUseCaseProvider;
   public final Provider<ChannelListUseCase> channelListUseCaseProvider;
   public final Provider<GroupDndUseCase> groupListUseCaseProvider;

   public OriginateRecentCallFactory(
      Provider<GroupDndUseCase> groupDndUseCaseProvider,
      Provider<ConnectionFacade> connectionFacadeProvider,
      Provider<DefaultCalleeUseCase> defaultCalleeUseCaseProvider,
      Provider<DefaultCalleeController> defaultCalleeControllerProvider,
      Provider<ContactListUseCase> contactListUseCaseProvider,
      Provider<ChannelListUseCase> channelListUseCaseProvider,
      Provider<GroupDndUseCase> groupListUseCaseProvider
   ) {
      super();
      this.groupDndUseCaseProvider = groupDndUseCaseProvider;
      this.connectionFacadeProvider = connectionFacadeProvider;
      this.defaultCalleeUseCaseProvider = defaultCalleeUseCaseProvider;
      this.defaultCalleeControllerProvider = defaultCalleeControllerProvider;
      this.contactListUseCaseProvider = contactListUseCaseProvider;
      this.channelListUseCaseProvider = channelListUseCaseProvider;
      this.groupListUseCaseProvider = groupListUseCaseProvider;
   }

   @Override
   public Object get() {
      // Only the group DND dependency is a constructor argument. The later assignments fill fields
      // on the new initiator before it is returned, so callers see it fully populated. The field
      // written as `groupListUseCase` comes from `groupListUseCaseProvider`, which is declared
      // with the `GroupDndUseCase` type.
      CallInitiator initiator = new OriginateRecentCall(this.groupDndUseCaseProvider.get());
      initiator.commonUseCase = this.connectionFacadeProvider.get();
      initiator.defaultCallee = this.defaultCalleeUseCaseProvider.get();
      initiator.callManager = this.defaultCalleeControllerProvider.get();
      initiator.contactListUseCase = this.contactListUseCaseProvider.get();
      initiator.channelListUseCase = this.channelListUseCaseProvider.get();
      initiator.groupListUseCase = this.groupListUseCaseProvider.get();
      return initiator;
   }
}
