/*
 * Covers choosing, creating, training and deleting heroes from the heroes menu, and reloading the
 * saved game into a new canvas. Each step is reached by key presses, and savedPlayer reads the
 * stored index of the fighting hero straight from the save store, so tests see both what the game
 * holds and what it wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;

import org.junit.Test;

/** Jobs 6 to 9 and 15: choose, create, train and delete heroes, and the saved game. */
public class HeroJobsTest {
    /** From the main menu to the heroes menu, entry 40. */
    static ArenaCanvas heroesMenu() {
        ArenaCanvas c = Phone.toMainMenu();
        Phone.press(-2, -2, -2, -7);
        assertEquals(40, Phone.screen());
        return c;
    }

    /** Saved player index, as loadGame reads it. */
    static int savedPlayer(ArenaCanvas c) {
        // Opens the store for reading and reads byte 6.
        c.saveStore.openForRead();
        c.saveStore.position = 6;
        return c.saveStore.readByte();
    }

    @Test
    public void chooseHeroMakesTheShownOneTheFighter() {
        ArenaCanvas c = heroesMenu();
        Creature first = c.battle.player;
        // Creating a second hero and confirming leaves two units, with the new one at index 1
        // saved as the fighter.
        Phone.press(-2, -7, -7);
        assertEquals(2, c.units.size());
        assertEquals(1, savedPlayer(c));
        Phone.press(-1, -7);
        assertEquals(44, Phone.screen());
        assertEquals(1, c.selectedIndex);
        // Right from index 1 with two heroes wraps to index 0.
        Phone.press(-4);
        assertEquals(0, c.selectedIndex);
        assertSame(first, c.selectedUnit);
        Phone.press(-7);
        assertEquals(40, Phone.screen());
        assertSame(first, c.battle.player);
        assertEquals(0, savedPlayer(c));
    }

    @Test
    public void createHeroNamesItSpendsPointsAndSaves() {
        ArenaCanvas c = heroesMenu();
        Phone.press(-2, -7);
        assertEquals(45, Phone.screen());
        Creature hero = c.selectedUnit;
        int points = hero.stats[1];
        // Keys 53, 35, 50, 50 and 53 build the name text "Bj".
        Phone.press(53, 35, 50, 50, 53);
        assertEquals("Bj", c.nameInput.text);
        // The left soft key removes the last character, and fire commits "B" as the name and ends
        // naming.
        Phone.press(-6, -5);
        assertEquals("B", hero.name);
        assertEquals(0, hero.naming);
        Phone.press(-4, -5, -1);
        assertEquals(1, hero.levels[3]);
        assertEquals(points - Creature.levelCosts[1], hero.stats[1]);
        assertEquals(hero.bases[3] + 1, hero.stats[3]);
        Phone.press(-7, -7);
        assertEquals(41, Phone.screen());
        assertEquals(2, c.units.size());
        assertSame(hero, c.battle.player);
        assertEquals(1, savedPlayer(c));
        // With each record 153 bytes long, the second hero's name starts at byte 20 + 153.
        assertEquals((byte) 'B', c.saveStore.data[20 + 153]);
    }

    @Test
    public void trainHeroRaisesAndRefundsAndKeepsTheCopy() {
        ArenaCanvas c = heroesMenu();
        Creature original = c.battle.player;
        int points = original.stats[1];
        Phone.press(-2, -2, -7);
        assertEquals(46, Phone.screen());
        Creature copy = c.selectedUnit;
        assertSame(original, copy.parent);
        // Training works on a copy whose parent is the hero; fire then up raises stat 3 at the
        // first level's cost.
        Phone.press(-5, -1);
        assertEquals(1, copy.levels[3]);
        assertEquals(points - Creature.levelCosts[1], copy.stats[1]);
        // Two down presses undo the raise and refund its cost.
        Phone.press(-2, -2);
        assertEquals(0, copy.levels[3]);
        assertEquals(points, copy.stats[1]);
        // Raising again and confirming twice puts the copy in the hero's place, one above the
        // original's stat 3.
        Phone.press(-1, -7, -7);
        assertEquals(42, Phone.screen());
        assertEquals(1, c.units.size());
        assertSame(copy, c.units.firstElement());
        assertSame(copy, c.battle.player);
        assertEquals(original.stats[3] + 1, copy.stats[3]);
    }

    @Test
    public void deleteHeroAsksThenDeletesAndSaves() {
        ArenaCanvas c = heroesMenu();
        Phone.press(-2, -2, -2, -7);
        assertEquals(80, Phone.screen());
        Phone.press(-7);
        assertEquals(81, Phone.screen());
        // The first confirm on the delete prompt returns to screen 80 with the hero kept; right
        // then left soft on the next prompt removes it.
        Phone.press(-7);
        assertEquals(80, Phone.screen());
        assertEquals(1, c.units.size());
        Phone.press(-7, -6);
        assertEquals(0, c.units.size());
        assertNull(c.selectedUnit);
        // Byte 5 of the store is 0 once the only hero is gone.
        assertEquals(0, c.saveStore.data[5]);
    }

    @Test
    public void theSavedGameComesBackOnTheNextStart() {
        ArenaCanvas c = heroesMenu();
        Phone.press(-2, -7, -7);
        Creature hero = c.battle.player;
        hero.traits[1] = 1;
        hero.skills[4] = 1;
        hero.stats[1] = 77;
        hero.xp = 123;
        Phone.press(-1, -7, -3, -4, -7);
        assertEquals(1, savedPlayer(c));

        // A new canvas on the same MIDlet reads the strings file and builds its screens, which
        // loads the saved heroes and fighter.
        ArenaCanvas again = new ArenaCanvas(c.midlet);
        again.loadStrings(new DataInputStream(again.getClass().getResourceAsStream("sr.ini")));
        again.initScreens();
        assertEquals(2, again.units.size());
        Creature loaded = again.battle.player;
        assertSame(again.units.elementAt(1), loaded);
        // Saved names are padded, so they are trimmed before comparing.
        assertEquals(hero.name, loaded.name.trim());
        assertArrayEquals(hero.traits, loaded.traits);
        assertArrayEquals(hero.skills, loaded.skills);
        assertArrayEquals(hero.stats, loaded.stats);
        assertArrayEquals(hero.levels, loaded.levels);
        assertEquals(123, loaded.xp);
    }
}
