/*
 * Call history entry adding a sequence number, a kind, a participant count and an abstract kind
 * getter.
 */
package app.base;

import com.milalia.eptt.core.common.CallHistEntry;

public abstract class TimedCallEntry extends CallHistEntry {
    public long sequence;

    public int kind = 0;

    public int participantCount;

    public abstract int getKind();
}
