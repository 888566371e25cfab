/*
 * Supplies a new PermissionChecker on each get, built from whatever Context the injected provider
 * returns at that moment.
 */
package app.time.format;

import android.content.Context;

import javax.inject.Provider;

public final class TimeFormatterProvider implements Provider {
    public final Provider<Context> contextProvider;

    public TimeFormatterProvider(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public Object get() {
        Context context = this.contextProvider.get();
        return new PermissionChecker(context);
    }
}
