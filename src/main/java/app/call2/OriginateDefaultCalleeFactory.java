/*
 * Builds a new OriginateDefaultCalleeCall on each get() call and fills its six base dependency
 * fields from the injected providers. Each provider's get() runs once per build, in field order,
 * so sharing between initiators depends on each provider's scope. The class implements the raw
 * Provider type, so get() returns Object and callers must cast it to CallInitiator.
 */
package app.call2;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;
import app.call.GroupDndUseCase;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import javax.inject.Provider;

public final class OriginateDefaultCalleeFactory implements Provider {
    public final Provider<ConnectionFacade> commonProvider;
    public final Provider<DefaultCalleeUseCase> defaultCalleeProvider;
    public final Provider<DefaultCalleeController> callHelperProvider;
    public final Provider<ContactListUseCase> contactListProvider;
    public final Provider<ChannelListUseCase> channelListProvider;
    public final Provider<GroupDndUseCase> groupsProvider;

    /**
     * Stores the providers without calling them; all fetching happens in get().
     */
    public OriginateDefaultCalleeFactory(Provider<ConnectionFacade> commonProvider, Provider<DefaultCalleeUseCase> defaultCalleeProvider, Provider<DefaultCalleeController> callHelperProvider, Provider<ContactListUseCase> contactListProvider, Provider<ChannelListUseCase> channelListProvider, Provider<GroupDndUseCase> groupsProvider) {
        this.commonProvider = commonProvider;
        this.defaultCalleeProvider = defaultCalleeProvider;
        this.callHelperProvider = callHelperProvider;
        this.contactListProvider = contactListProvider;
        this.channelListProvider = channelListProvider;
        this.groupsProvider = groupsProvider;
    }
    @Override
    public Object get() {
        // OriginateDefaultCalleeCall itself uses only callManager and defaultCallee, but all six
        // fields are set, as in the other factories.
        CallInitiator instance = new OriginateDefaultCalleeCall();
        instance.commonUseCase = commonProvider.get();
        instance.defaultCallee = defaultCalleeProvider.get();
        instance.callManager = callHelperProvider.get();
        instance.contactListUseCase = contactListProvider.get();
        instance.channelListUseCase = channelListProvider.get();
        instance.groupListUseCase = groupsProvider.get();
        return instance;
    }
}
