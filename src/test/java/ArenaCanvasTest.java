/*
 * Checks the canvas's fixed-point helpers, where 65536 stands for 1.0, and its wrapping of text
 * into the lines vector at a width of 176.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The canvas's fixed-point helpers and text wrapping. */
public class ArenaCanvasTest {
    @Test
    public void fixedPointHelpers() {
        // 3.0 over 2.0 gives 1.5, stored as 98304, and a zero divisor yields 0 rather than
        // throwing.
        assertEquals(98304, ArenaCanvas.fixedDiv(ArenaCanvas.toFixed(3), ArenaCanvas.toFixed(2)));
        assertEquals(0, ArenaCanvas.fixedDiv(65536, 0));
        assertEquals(196608, ArenaCanvas.fixedMul(98304, 131072));
        // 1.5 rounds to 2.0, 1.25 to 1.0 and -1.5 to -1.0, so halves go upward; fromFixed(-1.5)
        // gives -2, rounding down rather than toward zero.
        assertEquals(131072, ArenaCanvas.fixedRound(98304));
        assertEquals(65536, ArenaCanvas.fixedRound(81920));
        assertEquals(-65536, ArenaCanvas.fixedRound(-98304));
        assertEquals(-2, ArenaCanvas.fromFixed(-98304));
    }

    @Test
    public void wrappingBreaksAtCaretsAndSplitsLongWordsAtTheirMarker() {
        ArenaCanvas c = Phone.start();
        c.loading = true;
        c.lines.removeAllElements();
        // A caret forces a break, and a tilde marks where a word too wide for the line may split,
        // the first part ending in a hyphen.
        c.wrapText(176, "One two^Go WWWWWWWWWWWW~WWWWW end");
        c.loading = false;
        assertEquals(4, c.lineCount);
        assertEquals("One two", c.lines.elementAt(0));
        assertEquals("Go", c.lines.elementAt(1));
        assertEquals("WWWWWWWWWWWW-", c.lines.elementAt(2));
        assertEquals("WWWWW end", c.lines.elementAt(3));
    }
}
