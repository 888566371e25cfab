/*
 * List of unique items guarded by the instance lock. add skips duplicates, and all three methods
 * synchronize on the same object.
 */
package app.util.events;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SynchronizedList<T> {
    public final ArrayList<T> items = new ArrayList<>();

    public final synchronized void forEach(Function1<? super T, kotlin.Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "block");
        // The callback runs while the lock is held. If it calls add or remove on this list, the
        // reentrant lock lets the call through, and the list changes mid-iteration, which can
        // throw ConcurrentModificationException.
        for (T listener: items) {
            callback.invoke(listener);
        }
    }

    public final synchronized void add(T item) {
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public final synchronized boolean remove(T item) {
        return items.remove(item);
    }
}
