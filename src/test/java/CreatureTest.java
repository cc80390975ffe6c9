/*
 * Tests a creature's stat raising, its derived and rolled stats, and the byte layout it saves and
 * reads. Heroes are copies of the game's unit template, so each test has its own hero to change.
 * The training helper puts a hero in the state where handleKey with up raises the stat at the
 * cursor, paying from the points pool in stat 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A hero's stat rules and its saved form. */
public class CreatureTest {
    static ArenaCanvas game;

    @BeforeClass
    public static void startTheGame() {
        game = Phone.start();
    }

    /** A hero in the training panel with stat row 3 picked. */
    static Creature training(int points) {
        Creature hero = game.unitTemplate.copy();
        hero.mode = 0;
        hero.state = 1;
        hero.selected = 1;
        hero.cursor = 3;
        hero.stats[1] = points;
        return hero;
    }

    @Test
    public void attackAndParryRiseAtMostThreeAboveWillAndVigor() {
        // Stats 11 and 12 are 6 and 9, so stat 3 may reach 9, the lower one plus 3: the first
        // raise goes from 8 to 9 and the second is refused without charge.
        Creature hero = training(1000);
        hero.stats[11] = 6;
        hero.stats[12] = 9;
        hero.bases[3] = 8;
        hero.handleKey((byte) -1);
        assertEquals(9, hero.stats[3]);
        hero.handleKey((byte) -1);
        assertEquals(9, hero.stats[3]);
        assertEquals(1, hero.levels[3]);
        assertEquals(1000 - Creature.levelCosts[1], hero.stats[1]);
        // Stat 8 has no such limit, and two raises take it from 10 to 12.
        hero.cursor = 8;
        hero.bases[8] = 10;
        hero.handleKey((byte) -1);
        hero.handleKey((byte) -1);
        assertEquals(12, hero.stats[8]);
    }

    @Test
    public void aRaiseThePoolCannotPayIsDropped() {
        // One point short of the first level's cost, the raise is dropped and the pool left whole.
        Creature hero = training(Creature.levelCosts[1] - 1);
        hero.handleKey((byte) -1);
        assertEquals(0, hero.levels[3]);
        assertEquals(Creature.levelCosts[1] - 1, hero.stats[1]);
    }

    @Test
    public void energyIsDerivedFromFocusAndCharm() {
        Creature hero = game.unitTemplate.copy();
        hero.stats[10] = 4;
        hero.stats[9] = 2;
        // Stats 10 and 9 set to 4 and 2 give energy 42.
        assertEquals(42, hero.getStat((byte) 2));
    }

    @Test
    public void aRolledHeroStaysNearTheTemplate() {
        Creature hero = game.unitTemplate.copy();
        hero.randomizeStats();
        assertEquals(1, hero.stats[0]);
        assertEquals(30, hero.stats[5]);
        for (int i : new int[]{1, 2, 8, 9, 10, 11, 12}) {
            int base = game.unitTemplate.stats[i];
            assertTrue(hero.stats[i] >= base - 2 && hero.stats[i] <= base + 2);
        }
        int sum = hero.stats[8] + hero.stats[11] + hero.stats[12];
        // Stat 3 is the rounded fifth of twice stats 8, 11 and 12 together; a sum of 30, for
        // example, gives 65 / 10 = 6, and stat 4 takes the same value.
        assertEquals((sum * 2 + 5) / 10, hero.stats[3]);
        assertEquals(hero.stats[3], hero.stats[4]);
    }

    @Test
    public void theSavedFormReadsBackTheSameHero() {
        Creature hero = game.unitTemplate.copy();
        hero.randomizeStats();
        hero.name = "Bob";
        hero.lossStreak = 2;
        hero.winStreak = 1;
        hero.battleCount = 7;
        hero.traits[3] = 1;
        hero.skills[5] = 1;
        hero.xp = 345;
        hero.rank = 2;
        hero.bases[4] = 9;
        hero.levels[4] = 3;
        RecordStoreBuffer buffer = new RecordStoreBuffer("test");
        hero.writeState(buffer);
        // A hero's saved form takes 153 bytes.
        assertEquals(153, buffer.position);
        buffer.position = 0;
        Creature back = new Creature(game);
        back.readState(buffer);
        // The name comes back padded with spaces to 10 characters.
        assertEquals("Bob       ", back.name);
        assertEquals(2, back.lossStreak);
        assertEquals(1, back.winStreak);
        assertEquals(7, back.battleCount);
        assertEquals(345, back.xp);
        assertEquals(2, back.rank);
        assertArrayEquals(hero.traits, back.traits);
        assertArrayEquals(hero.skills, back.skills);
        assertArrayEquals(hero.stats, back.stats);
        assertArrayEquals(hero.bases, back.bases);
        assertArrayEquals(hero.levels, back.levels);
    }
}
