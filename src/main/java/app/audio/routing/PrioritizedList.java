package app.audio.routing;

import java.util.ArrayList;

/**
 * Specialized class which provides a list of objects, each wrapped together with a priority
 * value (PriorityEntries).
 *
 * @param <T> Wrapped object
 */
public class PrioritizedList<T> {
    /**
     * The store of wrapped objects
     */
    public final ArrayList<PriorityEntry<T>> items = new ArrayList<>();

    /**
     * Definition of wrapper object for the list which implements the comparable interface to assist
     * with sorting
     *
     * @param <U> Wrapped object
     */
    public static final class PriorityEntry<U> implements Comparable
    {
        /**
         * The priority value
         */
        public int priority;
        /**
         * The wrapped object
         */
        public U item;

        /**
         * Explicit constructor
         *
         * @param item        the object to be stored in the list
         * @param priority    the relative priority to control the list position
         */
        public PriorityEntry(U item, int priority) {
            this.priority = priority;
            this.item     = item;
        }

        /**
         * Override the {@link Object} {@link Object#equals(Object)} method to provide custom object
         * comparison against the wrapped object.
         *
         * @param o   the object to be compared for "equality" with the wrapped object
         *
         * @return    true if o is an entry wrapping the same object otherwise false
         *
         * @see Object#equals(Object)
         */
        @Override
        public boolean equals(Object o) {
            // Equality is by reference to the wrapped item only, so entries with different
            // priorities but the same item are equal, and list lookups or removals ignore
            // priority. hashCode is not overridden, so these entries do not belong in hash-based
            // collections.
            return (o instanceof PriorityEntry) && ((PriorityEntry)o).item == item;
        }

        /**
         * Provide implementation of comparison against another object which is expected to be of the
         * wrapper type {@link PriorityEntry}.  The implementation returns a value indicating how
         * the arguments should be sorted.  In the case of this container, the priority is the
         * decision trigger.
         *
         * @param o   the object to be compared......always cast to a {@link PriorityEntry}
         *
         * @return    integer indicating the sort of order the entries should be in, -1 means that
         *            this priority value should appear before the other, 0 means the same order
         *            applies and 1 means the other priority value should appear before this one
         *
         * @see Comparable#compareTo(Object)
         */
        @Override
        public int compareTo(Object o) {
            PriorityEntry pe = (PriorityEntry)o;
            // Ascending order: a lower priority value sorts first. Integer.compare avoids the
            // overflow that subtraction could cause.
            return Integer.compare(priority, pe.priority);
        }
    }

    /**
     * Return the collection of the wrapped objects, in the order of the internal list.  The
     * returned list is a copy: adding or removing items in it does not affect the internal list
     * and changes to the internal list will not show in the returned list.
     *
     * @return  The collection of wrapped objects as an {@link ArrayList}
     *
     * @see ArrayList
     */
    synchronized public ArrayList<T> values() {
        ArrayList<T> values = new ArrayList<T>(items.size());

        for (PriorityEntry<T> pe : items) {
            values.add(pe.item);
        }

        return values;
    }
}
