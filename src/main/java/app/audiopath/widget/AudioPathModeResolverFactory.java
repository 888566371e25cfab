/*
 * Provider that builds a new AudioPathModeResolver on each get(), taking the context and
 * connection facade from their own providers at that moment.
 */
package app.audiopath.widget;

import android.content.Context;

import app.call.ConnectionFacade;

import javax.inject.Provider;

public final class AudioPathModeResolverFactory implements Provider {

    public final Provider<Context> contextProvider;
    public final Provider<ConnectionFacade> commonUseCaseProvider;

    public AudioPathModeResolverFactory(Provider<Context> contextProvider, Provider<ConnectionFacade> commonUseCaseProvider) {
        this.contextProvider = contextProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
    }

    /**
     * Declared as returning Object because the raw Provider type is implemented; every call
     * constructs a separate resolver.
     */
    @Override
    public Object get() {
        return new AudioPathModeResolver(
                contextProvider.get(),
                commonUseCaseProvider.get()
        );
    }
}
