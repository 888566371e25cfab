/*
 * Tracks which 32-bit sequence numbers have been accepted so that a repeated or too-old one can be
 * refused. head is the highest committed number. Bit i of window marks head-(i+1) as seen, and
 * anything at or below tail is refused. Callers ask isAcceptable first and call commit only for
 * numbers they then take. All ordering goes through SequenceNumber, so comparisons wrap around
 * 2^32.
 */
package com.milalia.eptt.jcommon;

public class ReplayWindow {
    private int window;
    private SequenceNumber head;
    private SequenceNumber tail;

    public ReplayWindow() {
        this.reset(0);
    }

    public void reset(int sn) {
        // Both start at sn-1, so sn itself is newer than head and is the first number accepted; a
        // reset to 0 gives 0xFFFFFFFF.
        this.tail = this.head = new SequenceNumber(sn).minus(1);
        this.window = 0;
    }

    public boolean isAcceptable(int sn) {
        SequenceNumber sequenceNumber = new SequenceNumber(sn);
        System.out.println("V: H=" + Integer.toHexString(this.head.getValue()) + ", T=" + Integer.toHexString(this.tail.getValue()) + ", SN="+ Integer.toHexString(sequenceNumber.getValue()));
        if (sequenceNumber.compareTo(this.head) > 0) {
            return true;
        }
        // When head equals tail nothing passes this test, so only newer numbers are accepted.
        // Otherwise tail is kept at or above head-33, which keeps the shift in 0..31; e.g. head 10
        // and sn 8 give bit 1<<1.
        if (sequenceNumber.compareTo(this.tail) > 0 && !sequenceNumber.equals(this.head)) {
            int bit = 1 << (this.head.minus(sequenceNumber).getValue() - 1);
            System.out.println("window=" + Integer.toHexString(this.window) + ", bit=" + Integer.toHexString(bit));
            if ((bit & this.window) == 0) {
                return true;
            }
        }
        return false;
    }

    public void commit(int sn) {
        SequenceNumber sequenceNumber = new SequenceNumber(sn);
        System.out.println("Commit SN=" + Integer.toHexString(sequenceNumber.getValue()) + ", H=" + Integer.toHexString(this.head.getValue()) + ", T=" + Integer.toHexString(this.tail.getValue()));
        // In this state every number up to head counts as seen and the window bits are ignored.
        if (this.head.equals(this.tail)) {
            if (sequenceNumber.equals(this.head.plus(1))) {
                this.head = sequenceNumber;
                this.tail = sequenceNumber;
            } else if (sequenceNumber.compareTo(this.head) > 0) {
                this.head = sequenceNumber;
                // Counts the unseen numbers between the old head and the new one; e.g. head 5 and
                // commit 9 give 3, so bits 0..2 (8, 7, 6) stay clear and the higher bits are set.
                int space = getSpace();
                if (space >= 32) {
                    this.window = 0;
                    this.tail = this.head.minus(33);
                } else {
                    this.window = 0xFFFFFFFF;
                    this.window = 0xFFFFFFFF << space;
                    System.out.println("Here, open window=" + Integer.toHexString(this.window) + ", space=" + space);
                }
            }
        } else if (!sequenceNumber.equals(this.head)) {
            if (sequenceNumber.compareTo(this.head) > 0) {
                int space = sequenceNumber.minus(this.head).getValue();
                System.out.println("H Space=" + space);
                if (space >= 32) {
                    this.head = sequenceNumber;
                    this.window = space == 32 ? 1 << 31 : 0;
                    this.tail = sequenceNumber.minus(33);
                } else {
                    // Shifts the old bits up by space and puts the old head at bit space-1; e.g.
                    // head 10 with bit 0 set, then commit 12, gives 0b110.
                    this.window <<= 1;
                    this.window |= 1;
                    this.window <<= (space - 1);
                    System.out.println("Here small jump, window=" + Integer.toHexString(this.window) + ", space=" + space);
                    this.head = sequenceNumber;
                    shrinkWindow();
                }
            } else if (sequenceNumber.compareTo(this.tail) > 0) {
                int space = this.head.minus(sequenceNumber).getValue();
                System.out.println("T Space=" + space);
                int bit = 1 << (space - 1);
                this.window |= bit;
                System.out.println("Here in window=" + Integer.toHexString(this.window) + " ,bit=" + Integer.toHexString(bit) + ", space=" + space);
                shrinkWindow();
            }
        }
    }

    private void shrinkWindow() {
        // A full window means all 32 numbers below head were seen, so the state collapses back to
        // head equals tail.
        if (this.window == 0xFFFFFFFF) {
            tail = head;
        } else {
            int ws = getSpace();
            // Pulls tail up to head-33 so the window never spans more than 32 numbers below head.
            if (ws > 32) {
                tail = head.minus(33);
            }
            System.out.println("ws=" + ws);
        }

        System.out.println("Shrink window=" + Integer.toHexString(this.window)+ ", H=" + Integer.toHexString(this.head.getValue()) + ", T=" + Integer.toHexString(this.tail.getValue()));
    }

    public int getSpace() {
        // Counts the numbers strictly between tail and head; e.g. tail 5 and head 9 give 3.
        if (tail.compareTo(head) >= 0){
            return 0;
        }
        return head.minus(tail).getValue() - 1;
    }
}
