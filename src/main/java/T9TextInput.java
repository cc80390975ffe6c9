import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Multi-tap entry: pressing the same key again before commitDelay paint calls have passed cycles
 * that key's characters, so the delay is counted in frames.
 */
public class T9TextInput
{
    boolean caps = false;
    boolean pending = false;
    char keyMap[][];
    byte blinkPhase;
    int letterIndex;
    int lastKey;
    int maxLength;
    long remaining;
    long commitDelay = 15; 
    String text;
    
public T9TextInput(int maxLength)
    {
    keyMap = new char[][] 
        {
        {' ', '0'},
        {'.', ',', '1'},
        {'a', 'b', 'c', '2'},
        {'d', 'e', 'f', '3'},
        {'g', 'h', 'i', '4'},
        {'j', 'k', 'l', '5'},
        {'m', 'n', 'o', '6'},
        {'p', 'q', 'r', 's', '7'},
        {'t', 'u', 'v', '8'},
        {'w', 'x', 'y', 'z', '9'}
        };
    
    this.maxLength = maxLength;
    text = "";
    }
    
public void clear()
    {
    text = "";
    }
    
public void backspace()
    {
    if (text.length() > 0)
        {
        text = text.substring(0, text.length() - 1);
        }
    // The erased letter no longer cycles, so the next press starts a new one; cycling in pressKey
    // sets lastKey again after its backspace.
    lastKey = 0;
    }
    
    
public void paint(Graphics g, int x, int y)
    {
    g.drawString(text, x, y, 0);
    
    int w = g.getFont().stringWidth(text);

    // The cursor shows when there is room and no letter is pending, or the text is empty. It
    // blinks, visible for 2 of every 5 paints.
    if (text.length() < maxLength && (pending == false || w == 0))
        {
        if (blinkPhase < 2) g.drawString("|", x + w, y, 0);
        }

    blinkPhase++;
    if (blinkPhase == 5) blinkPhase = 0;
    
    // the pending letter is committed once the delay runs out
    if (pending)
        {
        remaining--;
        if (remaining == 0)
            {
            caps = false;
            pending = false;
            letterIndex = 0;
            }
        }

	}
    
public void pressKey(int key)
    {
	// # and * toggle caps; caps drops again when the letter commits or a different key is
	// pressed.
	if (key == Canvas.KEY_POUND || key == Canvas.KEY_STAR) 
        {
        if (caps == true)
            {
            caps = false;
            }

        else
            {
            caps = true;
			}
        }
    
	if (key < Canvas.KEY_NUM0) return;
	if (key > Canvas.KEY_NUM9) return;
	// A full text only takes the pending letter's key, which cycles that letter; any other key
	// would be remembered as pending and its next press would replace the last letter.
	if (text.length() >= maxLength && (pending == false || lastKey != key)) return;

    if (pending == true)
        {
        // same key again cycles through its letters
        if (lastKey == key)
            {
            // Replaces the last character with the key's next one, e.g. '2' pressed four times
            // gives a, b, c, then 2, then back to a.
            letterIndex++;
            if (letterIndex == keyMap[key - Canvas.KEY_NUM0].length) letterIndex = 0;
            backspace();
            }
  
        else
            {
            // A different key leaves the previous letter in place and starts at its first
            // character.
            letterIndex = 0;            
            caps = false;            
            }
            
		}
           
    pending = true;
    remaining = commitDelay;
    
    lastKey = key;
    if (text.length() < maxLength)
        {
        // Only a..z are upper-cased, by the ASCII offset of 32; digits and punctuation pass
        // through unchanged.
        if (caps == false || 
            keyMap[key - Canvas.KEY_NUM0][letterIndex] < 'a' || 
            keyMap[key - Canvas.KEY_NUM0][letterIndex] > 'z')
            {
            text += keyMap[key - Canvas.KEY_NUM0][letterIndex];
            }
    
        else
            {
            text += (char)(keyMap[key - Canvas.KEY_NUM0][letterIndex] - 32);
            }
        }
    }
}
