/*
 * Callback that accepts values, plus a factory that builds one from data.
 */
package util.callback;

public interface Sink<T> {
    void accept(T input);

    interface SinkFactory<T> {
        Sink<T> create(T data);
    }
}
