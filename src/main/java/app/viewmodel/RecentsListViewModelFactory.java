/*
 * Builds a RecentsListViewModel from an Android Context and five other dependencies, each held as
 * a provider. Nothing is resolved until get runs. Then each provider is asked once, in field
 * order, and the results go to the view model constructor in that order. Each call to get returns
 * a new view model.
 */
package app.viewmodel;

import android.content.Context;

import app.call.ConnectionFacade;
import app.call.GroupDndUseCase;
import com.milalia.eptt.android.dialog.DialogFactory;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.viewmodel.RecentsListViewModel;
import javax.inject.Provider;

/**
 * Raw Provider; get is typed Object and must be cast by the caller.
 */
public final class RecentsListViewModelFactory implements Provider {
    public final Provider<Context> contextProvider;

    public final Provider<ConnectionFacade> commonUseCaseProvider;

    public final Provider<DefaultCalleeUseCase> calleeUseCaseProvider;

    public final Provider<ContactListUseCase> contactListUseCaseProvider;


    public final Provider<GroupDndUseCase> groupUseCaseProvider;

    public final Provider<DialogFactory> dialogFactoryProvider;


    /**
     * Stores the six providers as given; none is called here.
     */
    public RecentsListViewModelFactory(Provider<Context>  contextProvider,
                                       Provider<ConnectionFacade> commonUseCaseProvider,
                                       Provider<DefaultCalleeUseCase> calleeUseCaseProvider,
                                       Provider<ContactListUseCase> contactListUseCaseProvider,
                                       Provider<GroupDndUseCase> groupUseCaseProvider,
                                       Provider<DialogFactory> dialogFactoryProvider) {
        this.contextProvider = contextProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
        this.calleeUseCaseProvider = calleeUseCaseProvider;
        this.contactListUseCaseProvider = contactListUseCaseProvider;
        this.groupUseCaseProvider = groupUseCaseProvider;
        this.dialogFactoryProvider = dialogFactoryProvider;
    }

    @Override
    public Object get() {
        // The Context is whatever the context provider returns; this factory does not choose an
        // application or activity context itself.
        Context context = this.contextProvider.get();
        ConnectionFacade commonUseCase = this.commonUseCaseProvider.get();
        DefaultCalleeUseCase dcuc = this.calleeUseCaseProvider.get();
        ContactListUseCase cluc = this.contactListUseCaseProvider.get();
        GroupDndUseCase groupUseCase = this.groupUseCaseProvider.get();
        DialogFactory factory = this.dialogFactoryProvider.get();

        // Arguments follow RecentsListViewModel's constructor: context, connection facade, callee
        // use case, contact list use case, group use case, dialog factory.
        return new RecentsListViewModel(context,  commonUseCase, dcuc, cluc, groupUseCase, factory);

    }


}
