/*
 * Receives the orientation value OrientationController computes after each configuration change.
 */
package app.drawer.dsl;

public interface OrientationListener {
    void onOrientationChanged(int orientationFlag);
}
