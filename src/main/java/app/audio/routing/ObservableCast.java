/*
 * Rx function that returns its input cast to Observable, throwing ClassCastException for anything
 * else.
 */
package app.audio.routing;

public final class ObservableCast implements io.reactivex.functions.Function {
    public static final ObservableCast INSTANCE = new ObservableCast();

    @Override
    public final Object apply(Object it) {
        return (io.reactivex.Observable) it;
    }
}
