/*
 * Global RxJava error consumer, shared through INSTANCE. It drops an UndeliverableException whose
 * cause is a BleException and rethrows anything else wrapped in a RuntimeException.
 */
package app.audio.routing;

import com.polidea.rxandroidble2.exceptions.BleException;

import io.reactivex.exceptions.UndeliverableException;

public final class UndeliverableFilter implements io.reactivex.functions.Consumer {

    public static final UndeliverableFilter INSTANCE = new UndeliverableFilter();

    // Undeliverable BLE errors are ignored, anything else is rethrown
    @Override
    public final void accept(Object object) {
        final Throwable error = (Throwable) object;

        // E.g. an UndeliverableException caused by an IOException is rethrown, and so is a bare
        // BleException because it is not wrapped.
        if (!(error instanceof UndeliverableException) ||
                !(error.getCause() instanceof BleException)) {
            throw new RuntimeException("Unexpected Throwable in RxJavaPlugins error handler", error);
        }
    }
}
