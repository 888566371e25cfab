package app.images;

import android.content.Context;

import app.dispatch.DispatcherProvider;

import com.milalia.eptt.android.images.SendImageHelper;

import w0.a.a_2;

/**
 * Provider that builds a new SendImageHelper on every get() call, pulling a fresh context and
 * dispatcher from the two providers each time. It holds no instance itself.
 */
public final class SendImageHelperFactory implements a_2 {
    public final a_2<Context> contextProvider;
    public final a_2<DispatcherProvider> sourceProvider;

    public SendImageHelperFactory(a_2<Context> contextProvider, a_2<DispatcherProvider> sourceProvider) {
        super();
        this.contextProvider = contextProvider;
        this.sourceProvider = sourceProvider;
    }

    @Override
    public Object get() {
        return new SendImageHelper(this.contextProvider.get(), this.sourceProvider.get());
    }

}
