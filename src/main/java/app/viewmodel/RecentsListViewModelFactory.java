package app.viewmodel;

import android.content.Context;

import app.call.ConnectionFacade;
import app.call.GroupDndUseCase;
import com.milalia.eptt.android.dialog.DialogFactory;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.viewmodel.RecentsListViewModel;
import w0.a.a_2;

/**
 * Provider that creates a fresh RecentsListViewModel per get() from six injected providers.
 */
public final class RecentsListViewModelFactory implements a_2 {
    public final a_2<Context> contextProvider;

    public final a_2<ConnectionFacade> commonUseCaseProvider;

    public final a_2<DefaultCalleeUseCase> calleeUseCaseProvider;

    public final a_2<ContactListUseCase> contactListUseCaseProvider;


    public final a_2<GroupDndUseCase> groupUseCaseProvider;

    public final a_2<DialogFactory> dialogFactoryProvider;


    /**
     * Argument order mirrors the RecentsListViewModel constructor; the context provider comes
     * first.
     */
    public RecentsListViewModelFactory(a_2<Context>  contextProvider,
                                       a_2<ConnectionFacade> commonUseCaseProvider,
                                       a_2<DefaultCalleeUseCase> calleeUseCaseProvider,
                                       a_2<ContactListUseCase> contactListUseCaseProvider,
                                       a_2<GroupDndUseCase> groupUseCaseProvider,
                                       a_2<DialogFactory> dialogFactoryProvider) {
        this.contextProvider = contextProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
        this.calleeUseCaseProvider = calleeUseCaseProvider;
        this.contactListUseCaseProvider = contactListUseCaseProvider;
        this.groupUseCaseProvider = groupUseCaseProvider;
        this.dialogFactoryProvider = dialogFactoryProvider;
    }

    @Override
    public Object get() {
        // All six providers are resolved on every call, so the view model receives whatever
        // instances those providers hand out at that moment.
        Context context = this.contextProvider.get();
        ConnectionFacade commonUseCase = this.commonUseCaseProvider.get();
        DefaultCalleeUseCase dcuc = this.calleeUseCaseProvider.get();
        ContactListUseCase cluc = this.contactListUseCaseProvider.get();
        GroupDndUseCase groupUseCase = this.groupUseCaseProvider.get();
        DialogFactory factory = this.dialogFactoryProvider.get();

        // Positional construction: the order here must stay in step with the RecentsListViewModel
        // constructor.
        return new RecentsListViewModel(context,  commonUseCase, dcuc, cluc, groupUseCase, factory);

    }


}
