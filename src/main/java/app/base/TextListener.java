/*
 * Callback for one text value; TextEventReceiver holds one.
 */
package app.base;

public interface TextListener {
    void onText(String text);
}
