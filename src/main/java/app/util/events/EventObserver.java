package app.util.events;

import androidx.lifecycle.Observer;

import x0.h.a.l;
import x0.h.b.g;

/**
 * Delivers each Event's content to the handler at most once, across all observers sharing the
 * Event.
 */
public final class EventObserver<T> implements Observer {
    public final l<T, x0.d> handler;

    public EventObserver(l<? super T, x0.d> onEventUnhandledContent) {
        g.d(onEventUnhandledContent, "onEventUnhandledContent");
        this.handler = (l<T, x0.d>) onEventUnhandledContent;
    }

    @Override
    public void onChanged(Object value) {
        Event event = (Event) value;
        if (event != null) {
            Object cont;
            // Already-handled events are skipped, which stops redelivery of the same Event.
            if (event.handled) {
                cont = null;
            } else {
                // Marked handled before the null check, so an Event with null content is consumed
                // without calling the handler.
                event.handled = true;
                cont = event.content;
            }
            if (cont != null) {
                handler.invoke((T) cont);
            }
        }
    }

}
