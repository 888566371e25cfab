package app.core.api;

/**
 * Marker interface with no methods; implementing it only tags a type.
 */
public interface ConnectionMarker {
    // no methods
}
