/*
 * Single no-argument callback for being told that a call has ended.
 */
package app.drawer.dsl;

public interface CallEndListener {
    void onCallEnded();
}
