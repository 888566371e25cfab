/*
 * Provider that builds a new SendImageHelper on every get call. It pulls a Context and a
 * DispatcherProvider from its two injected providers at that moment, so each helper gets whatever
 * those providers return then.
 */
package app.images;

import android.content.Context;

import app.dispatch.DispatcherProvider;

import com.milalia.eptt.android.images.SendImageHelper;

import javax.inject.Provider;

public final class SendImageHelperFactory implements Provider {
    public final Provider<Context> contextProvider;
    public final Provider<DispatcherProvider> sourceProvider;

    public SendImageHelperFactory(Provider<Context> contextProvider, Provider<DispatcherProvider> sourceProvider) {
        super();
        this.contextProvider = contextProvider;
        this.sourceProvider = sourceProvider;
    }

    @Override
    public Object get() {
        return new SendImageHelper(this.contextProvider.get(), this.sourceProvider.get());
    }

}
