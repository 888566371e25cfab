/*
 * Checks that TimestampComparator orders call-history entries by descending timestamp, with
 * Long.MAX_VALUE sorting first.
 */
package app.chat.adapter;

import static org.junit.Assert.assertEquals;

import app.base.NullCallHistEntry;
import app.base.TimedCallEntry;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.junit.Test;

/** The recents list is sorted with this comparator, newest entry first. */
public class TimestampComparatorTest {

    /**
     * Only the timestamp is set, so it alone decides where an entry lands.
     */
    private static TimedCallEntry at(long timestamp) {
        TimedCallEntry entry = new NullCallHistEntry();
        entry.timestamp = timestamp;
        return entry;
    }

    @Test
    public void sortsNewestFirst() {
        // The list is copied into an ArrayList because List.of is immutable and sortWith sorts in
        // place.
        List<TimedCallEntry> entries = new ArrayList<>(List.of(at(10), at(30), at(20), at(Long.MAX_VALUE)));
        CollectionsKt.sortWith(entries, new TimestampComparator<>());
        assertEquals(Long.MAX_VALUE, entries.get(0).timestamp);
        assertEquals(30, entries.get(1).timestamp);
        assertEquals(20, entries.get(2).timestamp);
        assertEquals(10, entries.get(3).timestamp);
    }
}
