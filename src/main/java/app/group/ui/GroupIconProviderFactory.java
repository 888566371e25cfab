package app.group.ui;

import android.content.Context;

import app.call.ConnectionFacade;
import app.call.GroupDndUseCase;

/**
 * Builds a new GroupIconProvider on every get, pulling each dependency from its provider at that
 * moment.
 */
public final class GroupIconProviderFactory implements w0.a.a_2 {
    public final w0.a.a_2<Context> contextProvider;
    public final w0.a.a_2<GroupDndUseCase> grpUscProvider;
    public final w0.a.a_2<ConnectionFacade> commonUseCaseProvider;

    public GroupIconProviderFactory(w0.a.a_2<Context> contextProvider,
        w0.a.a_2<GroupDndUseCase> grpUscProvider,
        w0.a.a_2<ConnectionFacade> commonUseCaseProvider) {
        this.contextProvider = contextProvider;
        this.grpUscProvider = grpUscProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
    }

    /**
     * Returns Object to satisfy the raw provider interface; callers cast the result to
     * GroupIconProvider.
     */
    @Override
    public Object get() {
        return new GroupIconProvider(
            contextProvider.get(),
            grpUscProvider.get(),
            commonUseCaseProvider.get()
        );
    }
}
