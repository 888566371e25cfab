/*
 * Orders call entries newest first by comparing the second timestamp against the first; for
 * example, times 5 and 9 put 9 ahead.
 */
package app.chat.adapter;

import app.base.TimedCallEntry;

import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;

public final class TimestampComparator<T> implements Comparator<T> {
    @Override
    public final int compare(final T first, final T second) {
        final long secondTime = ((TimedCallEntry) second).timestamp;
        final long firstTime = ((TimedCallEntry) first).timestamp;
        return ComparisonsKt.compareValues(secondTime, firstTime);
    }
}
