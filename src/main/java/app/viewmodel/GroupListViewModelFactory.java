/*
 * Constructs a GroupListViewModel on each get call, drawing one instance from each of the five
 * providers kept since construction. Resolution happens per call and in field order, so a provider
 * that returns new objects gives each view model its own dependency. Field names do not match
 * their types: groupListUseCaseProvider supplies an OriginateGroupCall and groupSelectorProvider a
 * GroupSearchState. Check wiring by type.
 */
package app.viewmodel;

import app.call.ConnectionFacade;
import app.call.GroupDndUseCase;
import app.call.GroupSearchState;
import app.call2.OriginateGroupCall;
import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.viewmodel.GroupListViewModel;
import javax.inject.Provider;

/**
 * Raw Provider; callers cast the Object from get.
 */
public final class GroupListViewModelFactory implements Provider {
    public final Provider<GroupDndUseCase> groupUseCaseProvider;
    public final Provider<ConnectionFacade> commonUseCaseProvider;
    public final Provider<DefaultCalleeUseCase> calleeUseCaseProvider;
    public final Provider<OriginateGroupCall> groupListUseCaseProvider;
    public final Provider<GroupSearchState> groupSelectorProvider;

    public GroupListViewModelFactory(Provider<GroupDndUseCase> groupUseCaseProvider, Provider<ConnectionFacade> commonUseCaseProvider, Provider<DefaultCalleeUseCase> calleeUseCaseProvider, Provider<OriginateGroupCall> groupListUseCaseProvider, Provider<GroupSearchState> groupSelectorProvider) {
        this.groupUseCaseProvider = groupUseCaseProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
        this.calleeUseCaseProvider = calleeUseCaseProvider;
        this.groupListUseCaseProvider = groupListUseCaseProvider;
        this.groupSelectorProvider = groupSelectorProvider;
    }

    @Override
    public Object get() {
        // Values are fetched into locals first, which fixes the order of provider calls before the
        // constructor runs.
        GroupDndUseCase groupUseCase = this.groupUseCaseProvider.get();
        ConnectionFacade commonUseCase = this.commonUseCaseProvider.get();
        DefaultCalleeUseCase calleeUseCase = this.calleeUseCaseProvider.get();
        OriginateGroupCall groupListUseCase = this.groupListUseCaseProvider.get();
        GroupSearchState groupSelector = this.groupSelectorProvider.get();
        // Order follows GroupListViewModel's constructor: group use case, connection facade,
        // callee use case, group call originator, search state.
        return new GroupListViewModel(groupUseCase, commonUseCase, calleeUseCase, groupListUseCase, groupSelector);
    }
}
