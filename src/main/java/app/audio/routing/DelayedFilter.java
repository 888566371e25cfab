/*
 * Rx function that delays every item of the incoming Observable by five seconds, then keeps only
 * items accepted by BleDisconnectedPredicate.
 */
package app.audio.routing;

import java.util.concurrent.TimeUnit;

public final class DelayedFilter implements io.reactivex.functions.Function {
   public static final DelayedFilter INSTANCE = new DelayedFilter();

   @Override
   public final Object apply(Object it) {
      return ((io.reactivex.Observable) it)
              .delay(5L, TimeUnit.SECONDS)
              .filter(BleDisconnectedPredicate.INSTANCE);
   }
}
