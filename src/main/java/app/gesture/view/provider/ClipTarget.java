/*
 * Declares no methods; ClipHelper implements it, so it acts only as a type.
 */
package app.gesture.view.provider;

public interface ClipTarget {
}
