/*
 * setValue raises the pending flag, and each wrapped observer clears it atomically before
 * forwarding. The first wrapped observer to run consumes the value, and later observers, or a
 * LiveData re-delivery of the same value to a newly active observer, see false and skip it.
 */
package app.ui.status;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.milalia.eptt.jcommon.Debugger;

import java.util.concurrent.atomic.AtomicBoolean;

// Delivers each value set to a single observer only once.
public final class SingleEvent<T> extends MutableLiveData<T> {
    public final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(owner, "owner");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(observer, "observer");
        // This only logs. The second observer is still registered but misses any value the first
        // one consumes.
        if (hasActiveObservers()) {
            Debugger.i("SLE", "Multiple observers registered but only one will be notified of changes.");
        }
        super.observe(owner, new Observer<T>() {
            @Override
            public final void onChanged(T t) {
                // compareAndSet makes checking and clearing one step, so two observers cannot both
                // see true for the same value.
                if (SingleEvent.this.pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @Override
    public void setValue(T value) {
        // The flag must be raised before super.setValue, because that call dispatches to active
        // observers synchronously and they test the flag.
        this.pending.set(true);
        super.setValue(value);
    }
}
