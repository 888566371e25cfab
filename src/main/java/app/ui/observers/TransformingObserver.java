/*
 * Ignores the value it is notified with. Instead it passes the current value of a second LiveData
 * to the mapper, and skips the call while that value is null.
 */
package app.ui.observers;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;

public final class TransformingObserver<T> implements Observer<T> {
    public final LiveData data;
    public final Function1 mapper;

    public TransformingObserver(LiveData data2, Function1 mapper2) {
        this.data = data2;
        this.mapper = mapper2;
    }

    @Override
    public final void onChanged(T t) {
        Object lastValue = this.data.getValue();
        if (lastValue != null) {
            this.mapper.invoke(lastValue);
        }
    }
}
