/*
 * Exercises BattleScene's round rules on scenes built beside the game that one start creates, so
 * the running game's own battle is left alone. The scene helper pairs a copy of the first hero
 * with a fresh level-1 opponent and gives the copy a parent copy, as commitBattle expects. Helpers
 * set stats, staminas and counters, then call startRound, computeDamage, updateState or
 * commitBattle and read back the results.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle's rules, on a scene of its own beside the running game. */
public class BattleSceneTest {
    static ArenaCanvas game;

    @BeforeClass
    public static void startTheGame() {
        game = Phone.start();
    }

    /** A scene between a copy of the first hero and a level-1 opponent of tier 0. */
    static BattleScene scene() {
        BattleScene scene = new BattleScene(game);
        scene.player = game.battle.player.copy();
        scene.opponent = Creature.create(game, 1, (byte) 0);
        // The player copy gets a copy of itself as parent, holding the stats from before the
        // battle.
        scene.player.parent = scene.player.copy();
        return scene;
    }

    /**
     * Builds a scene and starts a round, returning the time limit that startRound chose for
     * whichever side's turn it is.
     */
    static int timeLimit(int attack, int parry, boolean playersTurn) {
        BattleScene scene = scene();
        // Stat 8 at 100 or -100 settles who moves first; on the player's turn the first value goes
        // in the player's stat 3 and the second in the opponent's stat 4, and on the opponent's
        // turn the first goes in the player's stat 4 and the second in the opponent's stat 3.
        scene.player.stats[8] = playersTurn ? 100 : -100;
        scene.player.stats[playersTurn ? 3 : 4] = attack;
        scene.opponent.stats[playersTurn ? 4 : 3] = parry;
        scene.startRound(true);
        assertEquals(playersTurn, scene.isPlayerTurn);
        return scene.timeLimit;
    }

    @Test
    public void theTimeLimitMovesUpOneStepAndStaysWithin300And1500() {
        // Equal values give 900, a lead of 2 gives 1000, and extreme values are held at 300 and
        // 1500.
        assertEquals(900, timeLimit(6, 6, true));
        assertEquals(1000, timeLimit(8, 6, true));
        assertEquals(600, timeLimit(6, 9, false));
        assertEquals(300, timeLimit(0, 10, true));
        assertEquals(1500, timeLimit(30, 0, false));
    }

    @Test
    public void theOpponentsBlowShrinksWithAGoodParry() {
        // With the player's parry timed out, progress 40 gives no damage while 50, 70 and 90 give
        // 4, 9 and 11, each taken from the player's 30 stamina.
        int[][] progressAndDamage = {{40, 0}, {50, 4}, {70, 9}, {90, 11}};
        for (int[] row : progressAndDamage) {
            BattleScene scene = scene();
            scene.playerStamina = 30;
            scene.progressLevel = row[0];
            game.patternMatcher.timedOut = true;
            scene.computeDamage();
            assertEquals(row[1], scene.damage);
            assertEquals(30 - row[1], scene.playerStamina);
        }
        game.patternMatcher.timedOut = false;

        BattleScene scene = scene();
        scene.isPlayerTurn = true;
        scene.opponentStamina = 20;
        // A player's turn abandoned with gaveUp deals nothing; the flag is reset at once because
        // the matcher is shared by every scene.
        game.patternMatcher.gaveUp = true;
        scene.computeDamage();
        game.patternMatcher.gaveUp = false;
        assertEquals(0, scene.damage);
        assertEquals(20, scene.opponentStamina);
    }

    /** Runs the end of a round that the player wins, with 15 of 20 digits right. */
    static BattleScene win(int level, int xp) {
        BattleScene scene = scene();
        scene.player.stats[0] = level;
        scene.player.stats[1] = 0;
        scene.player.xp = xp;
        // With reward 40 and 15 of 20 digits right, a plain win earns 40 × 15 / 20 = 30 points and
        // 30 xp.
        scene.opponent.reward = 40;
        scene.totalCorrect = 15;
        scene.actionCount = 20;
        endRound(scene, 30, 0);
        return scene;
    }

    /** Runs stage 7, where the round ends with these staminas and the battle with it. */
    static void endRound(BattleScene scene, int playerStamina, int opponentStamina) {
        scene.playerStamina = playerStamina;
        scene.opponentStamina = opponentStamina;
        scene.stage = 7;
        scene.stateStartTime = game.gameTime;
        scene.updateState();
        assertEquals(8, scene.stage);
    }

    @Test
    public void aWinGivesXpAndALevelPastTheThreshold() {
        // From 560 xp the win reaches 590 without a new level, and the win streak starts at 1.
        BattleScene below = win(3, 560);
        assertEquals(30, below.player.stats[1]);
        assertEquals(590, below.player.xp);
        assertEquals(3, below.player.stats[0]);
        assertEquals(1, below.player.winStreak);

        // From 570 xp the win levels up to 4 and ends at 630 xp and 60 points rather than 600 and
        // 30.
        BattleScene past = win(3, 570);
        assertTrue(past.leveledUp);
        assertEquals(4, past.player.stats[0]);
        assertEquals(60, past.player.stats[1]);
        assertEquals(630, past.player.xp);

        // Level 21 stays 21 however much xp is earned.
        assertEquals(21, win(21, 100000).player.stats[0]);
    }

    @Test
    public void aLossCountsTheStreakOfLosses() {
        BattleScene scene = scene();
        scene.player.winStreak = 2;
        scene.player.lossStreak = 1;
        // Ending on 4 stamina against 20 is a loss: the win streak is cleared and the loss streak
        // grows from 1 to 2.
        endRound(scene, 4, 20);
        assertEquals(0, scene.player.winStreak);
        assertEquals(2, scene.player.lossStreak);
    }

    @Test
    public void anArenaFightKeepsOnlyTheLevelAndThePoints() {
        BattleScene scene = scene();
        game.units.addElement(scene.player);
        int attack = scene.player.stats[3];
        scene.player.stats[0] = 2;
        scene.player.stats[1] = 99;
        scene.player.stats[3] = attack + 5;
        // The attack raised to attack + 5 goes back to the parent's value while level 2 and 99
        // points remain; the unit is removed again and loading cleared so later tests find the
        // game as before.
        scene.commitBattle();
        game.loading = false;
        game.units.removeElement(scene.player);
        assertEquals(2, scene.player.stats[0]);
        assertEquals(99, scene.player.stats[1]);
        assertEquals(attack, scene.player.stats[3]);
    }
}
