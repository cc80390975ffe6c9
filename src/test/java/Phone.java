import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet as MicroEmulator's Headless starts it, in this JVM, and drives the canvas with
 * the phone's key codes.
 */
class Phone {
    static ArenaCanvas canvas;
    static Thread loop;

    /** Ends the game left by an earlier test, starts the MIDlet and waits for screen 10. */
    static ArenaCanvas start() {
        if (loop != null) {
            canvas.midlet.running = false;
            try {
                loop.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        until(() -> GameMIDlet.canvas != null);
        canvas = GameMIDlet.canvas;
        until(() -> (loop = gameLoop()) != null);
        until(() -> canvas.phase >= 4 && canvas.screens.root.rightSoftKey != null);
        return canvas;
    }

    /** Starts the game and answers the music question with the right soft key: music off, menu. */
    static ArenaCanvas toMainMenu() {
        start();
        press(-7, -5);
        return canvas;
    }

    /** Presses and releases each key, between two frames of the game's loop. */
    static void press(int... keys) {
        for (int key : keys) {
            betweenFrames();
            canvas.keyPressed(key);
            canvas.keyReleased(key);
        }
    }

    /** Moves the game's clock forward by ms, between two frames, and lets the next frame run. */
    static void advance(long ms) {
        betweenFrames();
        canvas.gameTime += ms;
        nextFrame();
    }

    /** Waits until the game's loop has run one more frame. */
    static void nextFrame() {
        long start = canvas.frameStart;
        until(() -> canvas.frameStart != start);
        betweenFrames();
    }

    /**
     * Plays the battle on screen 16 until one side has lost (stage 8 or 14), typing each digit the
     * circle shows as soon as it counts.
     */
    static void fight() {
        play(() -> canvas.battle.stage == 8 || canvas.battle.stage == 14);
    }

    /** Plays the battle as fight() does until the condition holds. */
    static void play(BooleanSupplier done) {
        BattleScene battle = canvas.battle;
        KeyPatternMatcher matcher = canvas.patternMatcher;
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("battle did not end");
            if (battle.stage == 2 && matcher.active) {
                advance(Math.max(0, matcher.lastTime + matcher.minInterval - canvas.gameTime));
                if (battle.stage == 2 && matcher.active) press(48 + matcher.pattern[matcher.position]);
            } else {
                advance(battle.stage == 1 ? 500 : battle.stage == 3 ? 0 : 1000);
            }
        }
    }

    static int screen() {
        return canvas.screens.selected.key;
    }

    /** Waits up to 20 s of real time for the condition. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(10);
        }
    }

    /** The thread that runs the canvas's loop. */
    static Thread gameLoop() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement call : thread.getStackTrace()) {
                if (call.getMethodName().equals("run") && call.getClassName().equals("ArenaCanvas")) return thread;
            }
        }
        return null;
    }

    /** Waits until the loop has finished a frame and sleeps until the next one. */
    static void betweenFrames() {
        until(() -> !canvas.loading && canvas.paintDone == 1
                && System.currentTimeMillis() - canvas.frameStart > 30);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
