/*
 * Wraps a content value with a mutable handled flag, so the content can be consumed once.
 */
package app.util.events;

public class Event<T> extends Object {
    public boolean handled;
    public final T content;

    public Event(T t) {
        this.content = t;
    }
}
