/*
 * Plain holder of a state code (default -1), a channel array and a last-seen time.
 */
package app.base;

public class RecordState {
    public int stateCode = -1;
    public int[] channels = null;
    public long lastSeen = 0;
}
