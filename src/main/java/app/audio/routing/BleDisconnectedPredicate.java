/*
 * An RxJava predicate with one shared instance. It accepts only objects that are a
 * BleDisconnectedException.
 */
package app.audio.routing;

import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;

import io.reactivex.functions.Predicate;

public final class BleDisconnectedPredicate implements Predicate {
    public static final BleDisconnectedPredicate INSTANCE = new BleDisconnectedPredicate();

    @Override // io.reactivex.functions.Predicate
    public final boolean test(Object obj) {
        // Null fails the instanceof check, so null yields false.
        return obj instanceof BleDisconnectedException;
    }
}
