/*
 * Declares no methods, so implementing it only adds this type.
 */
package app.gesture.view.provider;

public interface StateMarker {
}
