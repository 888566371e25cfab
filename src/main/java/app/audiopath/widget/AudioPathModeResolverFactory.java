package app.audiopath.widget;

import android.content.Context;

import app.call.ConnectionFacade;

import w0.a.a_2;

/**
 * Builds a new AudioPathModeResolver per get() from the current Context and ConnectionFacade.
 */
public final class AudioPathModeResolverFactory implements a_2 {

    public final a_2<Context> contextProvider;
    public final a_2<ConnectionFacade> commonUseCaseProvider;

    public AudioPathModeResolverFactory(a_2<Context> contextProvider, a_2<ConnectionFacade> commonUseCaseProvider) {
        this.contextProvider = contextProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
    }

    @Override
    public Object get() {
        return new AudioPathModeResolver(
                contextProvider.get(),
                commonUseCaseProvider.get()
        );
    }
}
