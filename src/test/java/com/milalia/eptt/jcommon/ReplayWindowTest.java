/*
 * Drives a ReplayWindow through isAcceptable and then commit, as a receiver would after checking a
 * packet, and asks about numbers around the highest committed one.
 */
package com.milalia.eptt.jcommon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The replay window that voice privacy uses to refuse a packet number seen before. */
public class ReplayWindowTest {

    /**
     * Fails the test if any given number is refused on first sight, so each test starts from a
     * window holding exactly these numbers.
     */
    private static ReplayWindow acceptAll(int... numbers) {
        ReplayWindow window = new ReplayWindow();
        for (int sn : numbers) {
            assertTrue("first sight of " + sn, window.isAcceptable(sn));
            window.commit(sn);
        }
        return window;
    }

    @Test
    public void refusesANumberAlreadyCommitted() {
        ReplayWindow window = acceptAll(0, 1, 2);
        assertFalse(window.isAcceptable(2));
        assertFalse(window.isAcceptable(1));
        assertTrue(window.isAcceptable(3));
    }

    @Test
    public void acceptsALateNumberOnceInsideTheWindow() {
        ReplayWindow window = acceptAll(0, 1, 3);
        assertTrue(window.isAcceptable(2));
        window.commit(2);
        assertFalse(window.isAcceptable(2));
        assertFalse(window.isAcceptable(3));
    }

    @Test
    public void aJumpOfMoreThan32LeavesOnlyThe32NumbersBelowHeadOpen() {
        // Head 100 leaves 100 - 32 = 68 up to 99 open, so 68 passes while 67 and 50 fall below the
        // window and are refused.
        ReplayWindow window = acceptAll(0, 1, 100);
        assertFalse(window.isAcceptable(67));
        assertTrue(window.isAcceptable(68));
        assertFalse(window.isAcceptable(50));
    }

    @Test
    public void numbersWrapAroundPastTheTopOfTheRange() {
        ReplayWindow window = new ReplayWindow();
        // From 0xFFFFFFFE, committing 0 moves the head past the top of the range, so the skipped
        // 0xFFFFFFFF stays open and 1 lies ahead.
        window.reset(0xFFFFFFFE);
        window.commit(0xFFFFFFFE);
        window.commit(0);
        assertTrue(window.isAcceptable(0xFFFFFFFF));
        assertFalse(window.isAcceptable(0xFFFFFFFE));
        assertTrue(window.isAcceptable(1));
    }
}
