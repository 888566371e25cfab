/*
 * LiveData observer that passes each Event's content to the handler at most once, marking the
 * event handled on first delivery.
 */
package app.util.events;

import androidx.lifecycle.Observer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class EventObserver<T> implements Observer {
    public final Function1<T, kotlin.Unit> handler;

    public EventObserver(Function1<? super T, kotlin.Unit> onEventUnhandledContent) {
        Intrinsics.checkNotNullParameter(onEventUnhandledContent, "onEventUnhandledContent");
        this.handler = (Function1<T, kotlin.Unit>) onEventUnhandledContent;
    }

    @Override
    public void onChanged(Object value) {
        Event event = (Event) value;
        if (event != null) {
            Object cont;
            // The first observer to see an Event claims it. Any later delivery of the same Event
            // finds handled set and passes nothing on.
            if (event.handled) {
                cont = null;
            } else {
                event.handled = true;
                cont = event.content;
            }
            // An Event with null content is still marked handled, but the handler is never called
            // for it.
            if (cont != null) {
                handler.invoke((T) cont);
            }
        }
    }

}
