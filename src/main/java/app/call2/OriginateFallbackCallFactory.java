/*
 * Builds a ContactCallInitiator, not a type named after this factory, on each get() call, and
 * fills its six base dependency fields from the injected providers. Each provider's get() runs
 * once per build, in field order, so sharing between instances depends on each provider's scope.
 * The class implements the raw Provider type, so get() returns Object and callers must cast it.
 */
package app.call2;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;
import app.call.GroupDndUseCase;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import javax.inject.Provider;

public final class OriginateFallbackCallFactory implements Provider {
    public final Provider<ConnectionFacade> commonProvider;
    public final Provider<DefaultCalleeUseCase> defaultCalleeProvider;
    public final Provider<DefaultCalleeController> callHelperProvider;
    public final Provider<ContactListUseCase> contactListProvider;
    public final Provider<ChannelListUseCase> channelListProvider;
    public final Provider<GroupDndUseCase> groupsProvider;

    /**
     * Stores the providers without calling them; nothing is fetched until get() runs.
     */
    public OriginateFallbackCallFactory(Provider<ConnectionFacade> commonProvider, Provider<DefaultCalleeUseCase> defaultCalleeProvider, Provider<DefaultCalleeController> callHelperProvider, Provider<ContactListUseCase> contactListProvider, Provider<ChannelListUseCase> channelListProvider, Provider<GroupDndUseCase> groupsProvider) {
        this.commonProvider = commonProvider;
        this.defaultCalleeProvider = defaultCalleeProvider;
        this.callHelperProvider = callHelperProvider;
        this.contactListProvider = contactListProvider;
        this.channelListProvider = channelListProvider;
        this.groupsProvider = groupsProvider;
    }
    @Override
    public Object get() {
        // Only the concrete class differs from the sibling factories; the six dependency
        // assignments below are the same.
        CallInitiator instance = new ContactCallInitiator();
        instance.commonUseCase = commonProvider.get();
        instance.defaultCallee = defaultCalleeProvider.get();
        instance.callManager = callHelperProvider.get();
        instance.contactListUseCase = contactListProvider.get();
        instance.channelListUseCase = channelListProvider.get();
        instance.groupListUseCase = groupsProvider.get();
        return instance;
    }
}
