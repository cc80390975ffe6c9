import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet as MicroEmulator's Headless starts it, in this JVM, and drives the canvas with
 * the phone's key codes.
 */
class Phone {
    static ArenaCanvas canvas;

    /** Starts the MIDlet and waits for screen 10, the music question. */
    static ArenaCanvas start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        until(() -> GameMIDlet.canvas != null);
        canvas = GameMIDlet.canvas;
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

    /** Moves the game's clock forward by ms, between two frames. */
    static void advance(long ms) {
        betweenFrames();
        canvas.gameTime += ms;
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
