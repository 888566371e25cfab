/*
 * Provider that builds a new GroupIconProvider on each get call. At that moment it pulls the
 * context and the two use cases from the three injected providers.
 */
package app.group.ui;

import android.content.Context;

import app.call.ConnectionFacade;
import app.call.GroupDndUseCase;

public final class GroupIconProviderFactory implements javax.inject.Provider {
    public final javax.inject.Provider<Context> contextProvider;
    public final javax.inject.Provider<GroupDndUseCase> grpUscProvider;
    public final javax.inject.Provider<ConnectionFacade> commonUseCaseProvider;

    public GroupIconProviderFactory(javax.inject.Provider<Context> contextProvider,
        javax.inject.Provider<GroupDndUseCase> grpUscProvider,
        javax.inject.Provider<ConnectionFacade> commonUseCaseProvider) {
        this.contextProvider = contextProvider;
        this.grpUscProvider = grpUscProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
    }

    @Override
    public Object get() {
        // Nothing is cached: each call asks all three providers again and returns a fresh
        // instance. The return type is Object because the raw Provider interface is implemented.
        return new GroupIconProvider(
            contextProvider.get(),
            grpUscProvider.get(),
            commonUseCaseProvider.get()
        );
    }
}
