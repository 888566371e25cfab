/*
 * Wraps a 32-bit sequence number with wrapping arithmetic and serial-number ordering, so a value
 * just past 0xFFFFFFFF still counts as later.
 */
package com.milalia.eptt.jcommon;

public class SequenceNumber implements Comparable<SequenceNumber> {
    private final int value;
    public SequenceNumber(int value) {
        this.value = value;
    }

    @Override
    public int compareTo(SequenceNumber o) {
        int mask = 0xFFFFFFFF;
        int diff = this.value - o.value & mask;
        if (this.value == o.value) {
            return 0;
        }
        // A forward distance of 2^31 or more counts as earlier; e.g. 1 against 0xFFFFFFFF has diff
        // 2 and so is later. At exactly 2^31 apart, each side reports itself as the earlier one.
        if (Integer.compareUnsigned(diff, Integer.MAX_VALUE) > 0) {
            return -1;
        }
        return 1;
    }

    public SequenceNumber minus(SequenceNumber o) {
        int mask = 0xFFFFFFFF;
        return new SequenceNumber((this.value - o.value) & mask);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SequenceNumber)) {
            return false;
        }
        return this.value == ((SequenceNumber) o).value;
    }

    public SequenceNumber minus(int val) {
        int mask = 0xFFFFFFFF;
        return new SequenceNumber((this.value - val) & mask);
    }

    public SequenceNumber plus(int val) {
        int mask = 0xFFFFFFFF;
        return new SequenceNumber((this.value + val) & mask);
    }

    public int getValue() {
        return value;
    }
}
