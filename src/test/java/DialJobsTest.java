/*
 * Walks the learn menu and the practice dial by key presses from the main menu, checking entry
 * labels, purchases and the matcher's score. The entry helper reads siblings of the selected menu
 * node, so its indexes refer to the list now on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 10 and 11: learning traits and skills, and practising on the dial. */
public class DialJobsTest {
    static MenuNode entry(ArenaCanvas c, int i) {
        // Returns the i-th entry of the list that holds the selected menu node.
        return (MenuNode) c.screens.selected.parent.children.elementAt(i);
    }

    @Test
    public void learnShowsCostsDescribesAndBuysATrait() {
        ArenaCanvas c = Phone.toMainMenu();
        Creature hero = c.battle.player;
        hero.stats[1] = 100;
        Phone.press(-2, -2, -2, -7, -1, -7);
        assertEquals(48, Phone.screen());
        Phone.press(-7);
        assertEquals(100, Phone.screen());
        // The first row shows the hero's 100 points, and a trait entry shows its 80-point cost;
        // the fourth and ninth entries have states 0 and 1.
        assertEquals("100", entry(c, 0).altLabel);
        assertEquals("80 Pts", entry(c, 3).altLabel);
        assertEquals(0, entry(c, 3).state);
        assertEquals(1, entry(c, 3 + 5).state);

        // The left soft key and up reach an entry whose fire key opens a dialog titled with the
        // trait's name and text 100; the left soft key leaves it.
        Phone.press(-6, -1, -5);
        assertEquals(85, Phone.screen());
        assertEquals("Wearing blow", c.dialog.title);
        assertSame(c.getText(100), c.message);
        Phone.press(-6);
        assertEquals(100, Phone.screen());

        Phone.press(-7);
        assertEquals(69, Phone.screen());
        Phone.press(-6);
        assertEquals(74, Phone.screen());
        // Confirming with the left soft key pays 80 of the 100 points, marks trait 0 as learned
        // and saves it at byte 16 of the first hero's record, which starts at 20.
        assertEquals(20, hero.stats[1]);
        assertEquals(1, hero.traits[0]);
        assertEquals(1, c.saveStore.data[20 + 16]);
        assertTrue(c.dial.useTraits);
        assertEquals(0, c.dial.index);

        Phone.nextFrame();
        // Backing out to screen 2 and returning shows the bought trait as entry type 2.
        Phone.press(-6, -1, -1, -1, -1, -6);
        assertEquals(2, Phone.screen());
        Phone.press(-2, -7, -1, -7, -7);
        assertEquals(2, entry(c, 3).type);
    }

    @Test
    public void practiseChecksTheTypedDigits() {
        ArenaCanvas c = Phone.toMainMenu();
        c.battle.player.traits[0] = 1;
        Phone.press(-2, -2, -7);
        assertEquals(120, Phone.screen());
        Phone.press(-7);
        assertEquals(74, Phone.screen());
        Phone.press(-7);
        assertEquals(1, c.dial.mode);
        assertTrue(c.patternMatcher.active);
        // Each digit is typed 500 ms after the last, and a full correct run ends the dial's
        // attempt with 100 percent.
        for (byte digit : Dial.digitSets[0]) {
            Phone.advance(500);
            Phone.press(48 + digit);
        }
        assertFalse(c.patternMatcher.active);
        assertEquals(2, c.dial.mode);
        assertEquals(100, c.patternMatcher.percent());

        Phone.nextFrame();
        // Switching the dial to masked mode, then typing '5', '0' and '7', scores 66 percent.
        Phone.press(-6, -1, -1, -6);
        assertTrue(c.dial.masked);
        Phone.press(-7);
        for (int key : new int[]{53, 48, 55}) {
            Phone.advance(500);
            Phone.press(key);
        }
        assertEquals(2, c.dial.mode);
        assertEquals(66, c.patternMatcher.percent());

        Phone.nextFrame();
        Phone.press(-6, -1, -1, -1, -1, -6);
        assertEquals(120, Phone.screen());
    }
}
