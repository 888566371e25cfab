package b.a.a.a.thales;

/**
 * Defines the interface that the results of the query will be delivered to.
 */
public interface ResultSink {
}
