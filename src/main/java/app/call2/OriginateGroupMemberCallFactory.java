/*
 * Builds an OriginateGroupMemberCall on each get() call. A ConnectionFacade and the group and
 * channel strategies go to the constructor, then the six base dependency fields are filled. Two
 * separate ConnectionFacade providers are injected: commonProvider feeds the constructor and
 * commonProvider2 feeds commonUseCase, so the two may be different objects depending on scoping.
 * The class implements the raw Provider type, so get() returns Object.
 */
package app.call2;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;
import app.call.GroupDndUseCase;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import javax.inject.Provider;

public final class OriginateGroupMemberCallFactory implements Provider {
    public final Provider<ConnectionFacade> commonProvider;
    public final Provider<OriginateGroupCall> groupCallProvider;
    public final Provider<OriginateChannelCall> channelCallProvider;
    public final Provider<ConnectionFacade> commonProvider2;
    public final Provider<DefaultCalleeUseCase> defaultCalleeProvider;
    public final Provider<DefaultCalleeController> callHelperProvider;
    public final Provider<ContactListUseCase> contactListProvider;
    public final Provider<ChannelListUseCase> channelListProvider;
    public final Provider<GroupDndUseCase> groupsProvider;

    /**
     * Stores all nine providers without calling them; fetching waits for get().
     */
    public OriginateGroupMemberCallFactory(Provider<ConnectionFacade> commonProvider, Provider<OriginateGroupCall> groupCallProvider, Provider<OriginateChannelCall> channelCallProvider, Provider<ConnectionFacade> commonProvider2, Provider<DefaultCalleeUseCase> defaultCalleeProvider, Provider<DefaultCalleeController> callHelperProvider, Provider<ContactListUseCase> contactListProvider, Provider<ChannelListUseCase> channelListProvider, Provider<GroupDndUseCase> groupsProvider) {
        this.commonProvider = commonProvider;
        this.groupCallProvider = groupCallProvider;
        this.channelCallProvider = channelCallProvider;
        this.commonProvider2 = commonProvider2;
        this.defaultCalleeProvider = defaultCalleeProvider;
        this.callHelperProvider = callHelperProvider;
        this.contactListProvider = contactListProvider;
        this.channelListProvider = channelListProvider;
        this.groupsProvider = groupsProvider;
    }
    @Override
    public Object get() {
        // The constructor arguments are fetched first because OriginateGroupMemberCall checks each
        // of them for null when it is constructed.
        ConnectionFacade _common = commonProvider.get();
        // Whether this OriginateGroupCall, and its selectedGroup, is shared with other code
        // depends on how groupCallProvider is scoped.
        OriginateGroupCall _orgCallGrpUsc = groupCallProvider.get();
        OriginateChannelCall _orgCallChlUsc = channelCallProvider.get();
        CallInitiator instance = new OriginateGroupMemberCall(_common, _orgCallGrpUsc, _orgCallChlUsc);
        instance.commonUseCase = commonProvider2.get();
        instance.defaultCallee = defaultCalleeProvider.get();
        instance.callManager = callHelperProvider.get();
        instance.contactListUseCase = contactListProvider.get();
        instance.channelListUseCase = channelListProvider.get();
        instance.groupListUseCase = groupsProvider.get();
        return instance;
    }
}
