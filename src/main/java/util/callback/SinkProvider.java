/*
 * Supplies, through sink, a Sink that accepts values of any type.
 */
package util.callback;

public interface SinkProvider {
    Sink<Object> sink();
}
