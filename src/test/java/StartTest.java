import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

/** Job 1: the phone starts the game, the music question, the box screen and the main menu. */
public class StartTest {
    @Test
    public void startsAsksAboutMusicAndOpensTheMainMenu() {
        ArenaCanvas c = Phone.start();
        assertEquals(10, Phone.screen());
        assertEquals("Music", c.screens.root.title);
        assertEquals("Loading...", c.getText(75));
        assertEquals(1, c.units.size());
        assertSame(c.units.firstElement(), c.action.player);
        assertEquals(ArenaCanvas.SAVE_MAGIC, c.saveStore.data[0]);

        Phone.press(-6);
        assertEquals(78, Phone.screen());
        assertEquals(1, c.lastMode);
        Phone.press(35);
        assertEquals(1, Phone.screen());
        assertEquals("Menu", c.screens.selected.parent.title);
        Vector entries = c.mainMenu.children;
        int[] keys = {1, 8, 2, 3, 4, 5, 6, 7};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], ((MenuNode) entries.elementAt(i)).key);
        }
        assertEquals("Arena fight", ((MenuNode) entries.elementAt(0)).label);

        Phone.press(-1);
        assertEquals(7, Phone.screen());
        Phone.press(-2, 56);
        assertEquals(8, Phone.screen());
    }
}
