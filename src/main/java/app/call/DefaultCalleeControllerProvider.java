/*
 * A javax.inject Provider that builds a new DefaultCalleeController on each get(), taking a
 * DefaultCalleeUseCase from the wrapped provider every time.
 */
package app.call;

import com.milalia.eptt.android.domain.DefaultCalleeUseCase;

import javax.inject.Provider;

/**
 * A creator is used for generating instances of DefaultCalleeController.
 */
public final class DefaultCalleeControllerProvider implements Provider {

    public final Provider<DefaultCalleeUseCase> defaultCalleeProvider;

    public DefaultCalleeControllerProvider(
            final Provider<DefaultCalleeUseCase> defaultCalleeProvider) {
        this.defaultCalleeProvider = defaultCalleeProvider;
    }

    @Override
    public Object get() {
        // The raw Provider type makes get() return Object, so callers must cast.
        return new DefaultCalleeController(defaultCalleeProvider.get());
    }
}
