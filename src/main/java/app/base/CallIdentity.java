/*
 * Holds a call's numeric id, defaulting to -1, with an optional note and display label.
 */
package app.base;

public class CallIdentity {
    public long id = -1;
    public String note = null;
    public String label = null;

    public CallIdentity() {
    }

    public CallIdentity(long id, String tgid, String alpha) {
        this.id = id;
        this.note = null;
        this.label = alpha;
    }
}
