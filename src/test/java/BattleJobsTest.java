/*
 * Drives whole battles through simulated key presses on the running canvas and checks the screen
 * ids, the battle scene's stages and the hero's stats at each step. Each test starts from the main
 * menu through Phone.toMainMenu, so earlier tests leave nothing behind. Phone.advance and
 * Phone.fight move game time and play rounds, and the save store is read back to confirm that what
 * a battle kept was written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 2 to 5: arena fight, free fight, special moves, and pausing or quitting a battle. */
public class BattleJobsTest {
    @Test
    public void arenaFightGivesPointsAndXpAndOffersTheNextOpponent() {
        ArenaCanvas c = Phone.toMainMenu();
        Creature hero = c.battle.player;
        int points = hero.stats[1];
        // The right soft key opens screen 99 with the fighting hero picked, and down presses move
        // that hero's own cursor, here from 7 to 9 after two presses.
        Phone.press(-7);
        assertEquals(99, Phone.screen());
        assertSame(hero, c.selectedUnit);
        Phone.press(-2, -2);
        assertEquals(9, hero.cursor);

        Phone.press(-7);
        assertEquals(15, Phone.screen());
        Creature opponent = c.battle.opponent;
        assertSame(opponent, c.selectedUnit);
        // An arena opponent for a fresh hero is drawn at level 1 to 4 and tier 0.
        assertTrue(opponent.stats[0] >= 1 && opponent.stats[0] <= 4);
        assertEquals(0, opponent.tier);

        Phone.press(-7);
        assertEquals(16, Phone.screen());
        // Two seconds after the fight screen opens, the scene is at stage 2 with the digit matcher
        // listening and both sides' images loaded.
        Phone.advance(2000);
        assertEquals(2, c.battle.stage);
        assertTrue(c.patternMatcher.active);
        assertNotNull(c.heroImages[0]);
        assertNotNull(c.opponentImages[0]);

        // After the fight the opponent is below 5 stamina, the bars reflect it, and the hero has
        // gained both points and xp.
        Phone.fight();
        assertTrue(c.battle.opponentStamina < 5);
        assertTrue(c.battle.playerBarWidth > 0);
        assertTrue(c.battle.opponentBarWidth < 73);
        assertTrue(hero.stats[1] > points);
        assertTrue(hero.xp > 0);
        Phone.nextFrame();
        assertEquals("Next", c.fightMenu.rightSoftKey);

        // Moving on returns to screen 99 with a fresh opponent already chosen.
        Phone.press(-7);
        assertEquals(99, Phone.screen());
        assertTrue(c.battle.opponent != opponent);
        // The first hero's record starts at byte 20 of the save store, so reading a creature from
        // there shows that the gains were saved.
        c.saveStore.openForRead();
        c.saveStore.position = 20;
        Creature saved = new Creature(c);
        saved.readState(c.saveStore);
        assertEquals(hero.stats[1], saved.stats[1]);
        assertEquals(hero.xp, saved.xp);
    }

    @Test
    public void freeFightPicksTheLevelAndKeepsNothing() {
        ArenaCanvas c = Phone.toMainMenu();
        Creature hero = c.battle.player;
        int points = hero.stats[1];
        // One down press selects the free fight entry, which sets mode 1 instead of the arena's 0.
        Phone.press(-2, -7);
        assertEquals(99, Phone.screen());
        assertEquals(1, c.mode);
        Phone.press(-7);
        assertEquals(15, Phone.screen());
        assertEquals(1, c.opponentLevel);
        // Left from level 1 wraps round to level 15, which comes with tier 2; lastNav records the
        // direction and lastTick the time of the press.
        Phone.press(-3);
        assertEquals(15, c.battle.opponent.stats[0]);
        assertEquals(2, c.battle.opponent.tier);
        assertEquals(0, c.lastNav);
        assertEquals(c.gameTime, c.lastTick);
        // Right from 15 wraps back to level 1 and tier 0.
        Phone.press(-4);
        assertEquals(1, c.battle.opponent.stats[0]);
        assertEquals(0, c.battle.opponent.tier);
        assertEquals(1, c.lastNav);

        Phone.press(-7);
        Phone.fight();
        Phone.press(-7);
        assertEquals(99, Phone.screen());
        // After a free fight the unit list holds a new creature in place of the fought hero, with
        // the old points, no xp and the battle count from before the fight.
        Creature kept = (Creature) c.units.firstElement();
        assertTrue(kept != hero);
        assertSame(kept, c.battle.player);
        assertEquals(points, kept.stats[1]);
        assertEquals(0, kept.xp);
        assertEquals(hero.battleCount - 1, kept.battleCount);
    }

    @Test
    public void aLearnedTraitTypedAfterHashIsApplied() {
        ArenaCanvas c = Phone.toMainMenu();
        Creature hero = c.battle.player;
        hero.traits[2] = 1;
        // Three right soft presses from the main menu start an arena fight straight away; the one
        // learned trait gives traitCount 1.
        Phone.press(-7, -7, -7);
        assertEquals(1, c.traitCount);
        Phone.play(() -> c.battle.stage == 1 && c.battle.isPlayerTurn);
        int stamina = c.battle.opponentStamina;
        // Key 35 is '#'; pressed on the player's turn it moves the scene to stage 9, and after 2.1
        // seconds to stage 10 with the matcher in multi-pattern mode.
        Phone.press(35);
        assertEquals(9, c.battle.stage);
        Phone.advance(2100);
        assertEquals(10, c.battle.stage);
        assertTrue(c.patternMatcher.multiMode);
        int energy = hero.stats[2];
        // The trait's digits are typed one minInterval apart so that none counts as early.
        for (byte digit : Dial.digitSets[2]) {
            Phone.advance(c.patternMatcher.minInterval);
            Phone.press(48 + digit);
        }
        assertEquals(2, c.battle.selectedOption);
        assertEquals(energy - Dial.energyCosts[2], hero.stats[2]);
        assertTrue(c.battle.damage >= 5 + 5);
        int left = stamina - c.battle.damage;
        // The blow carries the trait's +5 on top of at least 5, its energy cost is paid, and an
        // opponent left under 5 stamina drops to 0.
        assertEquals(left < 5 ? 0 : left, c.battle.opponentStamina);
        assertEquals("Damage +5", hero.effectText);
        assertTrue(c.battle.opponent.spriteRow == 5 || c.battle.opponent.spriteRow == 6);
    }

    @Test
    public void pauseStopsTimeAndQuittingReturnsToTheMenu() {
        ArenaCanvas c = Phone.toMainMenu();
        Phone.press(-7, -7, -7);
        // The left soft key in a battle opens pause screen 75, where a frame passes without game
        // time moving.
        Phone.press(-6);
        assertEquals(75, Phone.screen());
        long time = c.gameTime;
        Phone.nextFrame();
        assertEquals(time, c.gameTime);
        Phone.press(-6);
        assertEquals(16, Phone.screen());
        // hideNotify pauses the battle as the left soft key does.
        c.hideNotify();
        assertEquals(75, Phone.screen());
        Phone.press(-7);
        // Right soft opens screen 76 and a second right soft returns to the pause screen; right
        // then left soft quits to the main menu and clears paused.
        assertEquals(76, Phone.screen());
        Phone.press(-7);
        assertEquals(75, Phone.screen());
        Phone.press(-7, -6);
        assertEquals(1, Phone.screen());
        assertTrue(!c.paused);

        // A new fight after quitting reaches stage 2 on time, showing that the clock runs again.
        Phone.press(-7, -7, -7);
        Phone.advance(2000);
        assertEquals(2, c.battle.stage);
    }
}
