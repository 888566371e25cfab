package app.audio.routing;

import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;

import v0.a.k0.Predicate;

/**
 * Stateless, so the single shared INSTANCE is used; it matches only BleDisconnectedException and
 * its subclasses.
 */
public final class BleDisconnectedPredicate implements Predicate {
    public static final BleDisconnectedPredicate INSTANCE = new BleDisconnectedPredicate();

    @Override // v0.a.k0.Predicate
    public final boolean test(Object obj) {
        return obj instanceof BleDisconnectedException;
    }
}
