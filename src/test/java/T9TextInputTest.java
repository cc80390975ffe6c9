/*
 * Checks multi-tap name entry: key codes are the ASCII codes of the phone's keys, so 50 is the 2
 * key, and each test feeds presses to pressKey and reads text.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Multi-tap name entry. */
public class T9TextInputTest {
    @BeforeClass
    public static void startThePhone() {
        Phone.start();
    }

    static T9TextInput typed(int maxLength, int... keys) {
        T9TextInput input = new T9TextInput(maxLength);
        for (int key : keys) input.pressKey(key);
        return input;
    }

    @Test
    public void aKeyCyclesItsLettersAndItsDigit() {
        // Key 50 cycles through a, b, c, the digit 2 and back to a, and a different key commits
        // the pending letter.
        assertEquals("c", typed(6, 50, 50, 50).text);
        assertEquals("2", typed(6, 50, 50, 50, 50).text);
        assertEquals("a", typed(6, 50, 50, 50, 50, 50).text);
        assertEquals("aj", typed(6, 50, 53).text);
    }

    @Test
    public void theLetterCommitsAfterTheDelayInFrames() {
        T9TextInput input = typed(6, 50);
        Graphics g = Image.createImage(176, 220).getGraphics();
        // Fifteen paint calls count off the commit delay, so the next 50 adds a new letter instead
        // of cycling.
        for (int i = 0; i < 15; i++) input.paint(g, 0, 0);
        input.pressKey(50);
        assertEquals("aa", input.text);
    }

    @Test
    public void capsHoldsForTheLetterOnly() {
        // After 35, only the next letter is upper case.
        assertEquals("B", typed(6, 35, 50, 50).text);
        assertEquals("Bj", typed(6, 35, 50, 50, 53).text);
        assertEquals("1", typed(6, 42, 49, 49, 49).text);
    }

    @Test
    public void aFullTextOnlyCyclesItsPendingLetter() {
        // At maxLength 3 a fourth key is ignored, but 52 still turns the pending g into h.
        assertEquals("adg", typed(3, 50, 51, 52, 53).text);
        assertEquals("adg", typed(3, 50, 51, 52, 53, 53).text);
        assertEquals("adh", typed(3, 50, 51, 52, 52).text);
    }

    @Test
    public void anErasedLetterIsNotCycledAgain() {
        T9TextInput input = typed(6, 50, 51);
        // Erasing the pending d ends its cycle, so 51 types d again, not e.
        input.backspace();
        input.pressKey(51);
        assertEquals("ad", input.text);
    }
}
