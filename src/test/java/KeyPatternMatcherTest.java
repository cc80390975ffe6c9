/*
 * Tests KeyPatternMatcher's timing on its own, with digit times passed in directly rather than
 * taken from a clock. start and startMulti take a start time, the pattern or patterns, a per-digit
 * window of 200 and a minimum interval of 100, and onDigit takes a key code, 48 plus the digit,
 * with its time. A single-pattern run ends by completion, by timeout on the last slot, or by
 * giving up once errors pass maxErrors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The timing rules of single and multiple digit patterns. */
public class KeyPatternMatcherTest {
    static ArenaCanvas owner;

    @BeforeClass
    public static void startTheGame() {
        owner = Phone.start();
    }

    @Test
    public void wrongDigitsAndEarlyKeysCountTowardMaxErrors() {
        KeyPatternMatcher m = new KeyPatternMatcher(owner);
        // A digit is due no sooner than 100 ms after the previous one and times out 200 ms past
        // that.
        m.start(0, new byte[]{1, 2, 3}, 200, 100);
        m.maxErrors = 2;
        // '1' at 150 is right; '2' at 200 is only 50 ms later, so it is an error and the position
        // stays at 1.
        assertEquals(0, m.onDigit(49, 150));
        assertEquals(0, m.onDigit(50, 200));
        assertEquals(1, m.position);
        // A wrong digit is an error that still moves the position on.
        assertEquals(0, m.onDigit(57, 300));
        assertTrue(m.mismatched);
        assertEquals(2, m.position);
        assertEquals(100, m.getWeightedProgress());
        // A third error exceeds maxErrors 2, so the run gives up, returning 1 with percent -1 and
        // progress 33 for the one right digit of three.
        assertEquals(1, m.onDigit(57, 450));
        assertTrue(m.gaveUp);
        assertFalse(m.active);
        assertEquals(-1, m.percent());
        assertEquals(33, m.getProgress());

        m.start(500, new byte[]{1}, 200, 100);
        m.onDigit(49, 700);
        assertEquals(50, m.getWeightedProgress());
    }

    @Test
    public void delaysAreCountedPastMinIntervalAndCapped() {
        KeyPatternMatcher m = new KeyPatternMatcher(owner);
        // Delays are measured past the minimum interval: 200 − 0 − 100 = 100, 450 − 200 − 100 =
        // 150, and 1000 − 450 − 100 = 450, held to the 200 window.
        m.start(0, new byte[]{1, 2, 3}, 200, 100);
        m.onDigit(49, 200);
        m.onDigit(50, 450);
        assertEquals(1, m.onDigit(51, 1000));
        assertEquals(100, m.timings[0]);
        assertEquals(150, m.timings[1]);
        assertEquals(200, m.timings[2]);
        assertEquals(75, m.getWeightedProgress());
        assertEquals(100, m.percent());
    }

    @Test
    public void aTimeoutIsAnErrorAndTheLastSlotEndsTheRun() {
        KeyPatternMatcher m = new KeyPatternMatcher(owner);
        m.start(0, new byte[]{1, 2}, 200, 100);
        // The first slot closes at 0 + 100 + 200 = 300, so 300 is still in time and 301 times out,
        // which ends a run whose maxErrors allows none.
        assertEquals(0, m.checkTimeout(300));
        assertFalse(m.timedOut);
        assertEquals(1, m.checkTimeout(301));
        assertTrue(m.gaveUp);

        m.start(0, new byte[]{1, 2}, 200, 100);
        m.maxErrors = 3;
        // With room for errors, each timeout moves to the next slot, whose deadline runs from the
        // timeout: 301 + 300 = 601, so 602 times out the second slot.
        assertEquals(0, m.checkTimeout(301));
        assertEquals(0, m.checkTimeout(602));
        assertEquals(2, m.position);
        assertTrue(m.active);
        // At the end of the pattern the next check ends the run without giving up.
        assertEquals(1, m.checkTimeout(603));
        assertFalse(m.active);
        assertFalse(m.gaveUp);
    }

    @Test
    public void multiPatternsMatchByPrefixAndTheFirstWins() {
        KeyPatternMatcher m = new KeyPatternMatcher(owner);
        byte[][] patterns = {{1, 2}, {1, 2, 3}, {4, 5, 6}};
        m.startMulti(0, patterns, 200, 100);
        // '4' starts a prefix of the third pattern; '5' 50 ms later is early and does not advance,
        // and completing 4-5-6 returns pattern index 2.
        assertEquals(-2, m.onMultiDigit(52, 100));
        assertEquals(-2, m.onMultiDigit(53, 150));
        assertEquals(1, m.position);
        assertEquals(-2, m.onMultiDigit(53, 250));
        assertEquals(2, m.onMultiDigit(54, 350));
        assertFalse(m.multiMode);

        m.startMulti(0, patterns, 200, 100);
        // '1' then '2' completes pattern 0 while pattern 1 still matches as a prefix, and the
        // first one listed wins.
        m.onMultiDigit(49, 100);
        assertEquals(0, m.onMultiDigit(50, 200));

        m.startMulti(0, patterns, 200, 100);
        // A digit that starts no pattern returns -1 and ends multi mode.
        assertEquals(-1, m.onMultiDigit(55, 100));
        assertTrue(m.mismatched);
        assertFalse(m.multiMode);

        m.startMulti(0, patterns, 200, 100);
        assertEquals(0, m.checkMultiTimeout(300));
        // The multi run has the same 300 deadline as a single one and reports it with timedOut.
        assertEquals(1, m.checkMultiTimeout(301));
        assertTrue(m.timedOut);
        assertFalse(m.multiMode);
    }
}
