/*
 * Call history entry whose kind is always 0 and which adds nothing else.
 */
package app.base;

public class NullCallHistEntry extends TimedCallEntry {
    @Override
    public int getKind() {
        return 0;
    }
}
