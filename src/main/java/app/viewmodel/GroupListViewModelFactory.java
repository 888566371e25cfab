package app.viewmodel;

import app.call.ConnectionFacade;
import app.call.GroupDndUseCase;
import app.call.GroupSearchState;
import app.call2.OriginateGroupCall;
import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.viewmodel.GroupListViewModel;
import w0.a.a_2;

/**
 * Provider creating a new GroupListViewModel per get() from five providers.
 */
public final class GroupListViewModelFactory implements a_2 {
    public final a_2<GroupDndUseCase> groupUseCaseProvider;
    public final a_2<ConnectionFacade> commonUseCaseProvider;
    public final a_2<DefaultCalleeUseCase> calleeUseCaseProvider;
    public final a_2<OriginateGroupCall> groupListUseCaseProvider;
    public final a_2<GroupSearchState> groupSelectorProvider;

    public GroupListViewModelFactory(a_2<GroupDndUseCase> groupUseCaseProvider, a_2<ConnectionFacade> commonUseCaseProvider, a_2<DefaultCalleeUseCase> calleeUseCaseProvider, a_2<OriginateGroupCall> groupListUseCaseProvider, a_2<GroupSearchState> groupSelectorProvider) {
        this.groupUseCaseProvider = groupUseCaseProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
        this.calleeUseCaseProvider = calleeUseCaseProvider;
        this.groupListUseCaseProvider = groupListUseCaseProvider;
        this.groupSelectorProvider = groupSelectorProvider;
    }

    @Override
    public Object get() {
        // All five providers are resolved on every call, in constructor order.
        GroupDndUseCase groupUseCase = this.groupUseCaseProvider.get();
        ConnectionFacade commonUseCase = this.commonUseCaseProvider.get();
        DefaultCalleeUseCase calleeUseCase = this.calleeUseCaseProvider.get();
        OriginateGroupCall groupListUseCase = this.groupListUseCaseProvider.get();
        GroupSearchState groupSelector = this.groupSelectorProvider.get();
        // Positional arguments; swapping the use-case providers would pass wrong instances
        // silently.
        return new GroupListViewModel(groupUseCase, commonUseCase, calleeUseCase, groupListUseCase, groupSelector);
    }
}
