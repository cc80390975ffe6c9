/*
 * Follows the game from start to the main menu and through the music, help, about and exit
 * entries, pressing keys through Phone and reading screen ids and menu nodes. Key codes are either
 * soft or navigation keys or ASCII digits and '#', as in 35 and 56.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 1, 12, 13 and 14: the start, music on and off, help and about, and exit. */
public class MenuJobsTest {
    @Test
    public void startsAsksAboutMusicAndOpensTheMainMenu() {
        ArenaCanvas c = Phone.start();
        assertEquals(10, Phone.screen());
        assertEquals("Music", c.screens.root.title);
        assertEquals("Loading...", c.getText(75));
        assertEquals(1, c.units.size());
        assertSame(c.units.firstElement(), c.battle.player);
        // A new save is written at start, beginning with SAVE_MAGIC.
        assertEquals(ArenaCanvas.SAVE_MAGIC, c.saveStore.data[0]);

        // The left soft key on the music prompt turns music on and starts the player; '#' then
        // goes on to the main menu.
        Phone.press(-6);
        assertEquals(78, Phone.screen());
        assertEquals(1, c.musicMode);
        assertEquals(Player.STARTED, c.bgm.player.getState());
        Phone.press(35);
        assertEquals(1, Phone.screen());
        assertEquals("Menu", c.screens.selected.parent.title);
        Vector entries = c.mainMenu.children;
        // The main menu entries carry these keys in this order, with key 8 second.
        int[] keys = {1, 8, 2, 3, 4, 5, 6, 7};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], ((MenuNode) entries.elementAt(i)).key);
        }
        assertEquals("Arena fight", ((MenuNode) entries.elementAt(0)).label);

        // Up from the first entry wraps to the last, screen 7; down returns to the first, and
        // digit 8 reaches screen 8.
        Phone.press(-1);
        assertEquals(7, Phone.screen());
        Phone.press(-2, 56);
        assertEquals(8, Phone.screen());
    }

    @Test
    public void musicTogglesAndRenamesTheEntry() {
        ArenaCanvas c = Phone.toMainMenu();
        assertEquals(0, c.musicMode);
        Phone.press(-2, -2, -2, -2, -7);
        assertEquals(70, Phone.screen());
        assertEquals("Music: off", c.screens.selected.label);
        Phone.press(-7);
        assertEquals(70, Phone.screen());
        assertEquals(1, c.musicMode);
        assertEquals("Music: on", c.screens.selected.label);
        assertEquals(Player.STARTED, c.bgm.player.getState());
        // Turning music off releases the player as well as renaming the entry.
        Phone.press(-7);
        assertEquals(0, c.musicMode);
        assertEquals("Music: off", c.screens.selected.label);
        assertNull(c.bgm.player);
        Phone.press(-6);
        assertEquals(4, Phone.screen());
    }

    @Test
    public void helpWrapsAndScrollsAndAboutShowsTheVersion() {
        ArenaCanvas c = Phone.toMainMenu();
        Phone.press(-2, -2, -2, -2, -2, -7);
        assertEquals(85, Phone.screen());
        assertEquals("Help", c.dialog.title);
        Phone.nextFrame();
        assertSame(c.getText(120), c.lastText);
        // At 16 pixels a line the help text is taller than the 177-pixel area, so it scrolls; each
        // line fits 8 pixels inside the width with its markers removed.
        assertTrue(c.lineCount * 16 > 177);
        for (int i = 0; i < c.lineCount; i++) {
            String line = (String) c.lines.elementAt(i);
            assertTrue(line, c.font.stringWidth(line) < 176 - 8);
            assertFalse(line, line.indexOf('^') >= 0 || line.indexOf('~') >= 0);
        }
        Phone.press(-2);
        assertEquals(16, c.textScroll);
        // Up twice from 16 ends at the bottom scroll, the text height less 220 plus 19 and 24.
        Phone.press(-1, -1);
        assertEquals(c.lineCount * 16 - 220 + 19 + 24, c.textScroll);
        Phone.press(-6);
        assertEquals(5, Phone.screen());

        Phone.press(-2, -7);
        assertEquals("About", c.dialog.title);
        Phone.nextFrame();
        assertEquals("[1.0.0]", c.lines.firstElement());
        Phone.press(-6);
        assertEquals(6, Phone.screen());
    }

    @Test
    public void exitAsksAndQuits() {
        ArenaCanvas c = Phone.toMainMenu();
        Phone.press(-1, -7);
        assertEquals(77, Phone.screen());
        // The first confirm on the exit prompt returns to the menu at screen 7; right then left
        // soft quits.
        Phone.press(-7);
        assertEquals(7, Phone.screen());
        Phone.press(-7, -6);
        // Quitting clears GameMIDlet.canvas on its own thread, so the test waits for it before
        // checking running.
        Phone.until(() -> GameMIDlet.canvas == null);
        assertFalse(c.midlet.running);
    }
}
