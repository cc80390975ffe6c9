/*
 * Checks MenuView's key handling and painting on small hand-built menus, with no game behind most
 * of them. Entry type 1 is a header and type 2 a hidden entry, and up, down and the right soft key
 * move only among type 0 entries unless a fallback or submenu is used. A Graphics subclass records
 * drawn strings so the paint test can see which labels reach the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Menu navigation: moving, soft keys and the popup. */
public class MenuViewTest {
    static MenuNode child(MenuNode parent, int i) {
        return (MenuNode) parent.children.elementAt(i);
    }

    /** A list of a header, a, b, a header, c and a hidden entry, with a selected. */
    static MenuView list() {
        MenuView view = new MenuView(null);
        MenuNode list = view.root;
        list.leftSoftKey = "Back";
        list.rightSoftKey = "Select";
        // The arguments are type, key, two bytes, label, alternate label and a further byte.
        list.addChild((byte) 1, 20, (byte) 1, (byte) 1, "Header", null, (byte) 0);
        list.addChild((byte) 0, 21, (byte) 1, (byte) 1, "a", null, (byte) 0);
        list.addChild((byte) 0, 22, (byte) 1, (byte) 1, "b", null, (byte) 0);
        list.addChild((byte) 1, 23, (byte) 1, (byte) 1, "Header", null, (byte) 0);
        list.addChild((byte) 0, 24, (byte) 1, (byte) 1, "c", null, (byte) 0);
        list.addChild((byte) 2, 25, (byte) 1, (byte) 1, null, null, (byte) 0);
        view.selected = child(list, 1);
        return view;
    }

    @Test
    public void upAndDownSkipHeadersAndHiddenEntriesAndWrap() {
        MenuView view = list();
        // Up from a wraps to c, passing the hidden entry at the end.
        view.handleKey((byte) -1);
        assertEquals(24, view.selected.key);
        view.handleKey((byte) -2);
        assertEquals(21, view.selected.key);
        view.handleKey((byte) -2);
        view.handleKey((byte) -2);
        assertEquals(24, view.selected.key);

        MenuView single = new MenuView(null);
        single.root.addChild((byte) 0, 30, (byte) 1, (byte) 1, "only", null, (byte) 0);
        single.root.addChild((byte) 1, 31, (byte) 1, (byte) 1, "Header", null, (byte) 0);
        single.selected = child(single.root, 0);
        // A list with one selectable entry keeps it selected on down.
        single.handleKey((byte) -2);
        assertEquals(30, single.selected.key);
    }

    @Test
    public void theSoftKeysDescendAndGoBack() {
        MenuView view = list();
        MenuNode a = view.selected;
        a.addChild((byte) 1, 40, (byte) 1, (byte) 1, "Header", null, (byte) 0);
        a.addChild((byte) 0, 41, (byte) 1, (byte) 1, "inner", null, (byte) 0);
        // The right soft key returns the selected entry's key and descends to its first selectable
        // child, past the header.
        assertEquals(21, view.handleKey((byte) -7));
        assertEquals(41, view.selected.key);
        a.rightSoftKey = null;
        // Without a right soft key label the key returns 0 and nothing moves.
        assertEquals(0, view.handleKey((byte) -7));
        assertEquals(41, view.selected.key);

        a.leftSoftKey = "Back";
        view.handleKey((byte) -6);
        assertSame(a, view.selected);

        MenuNode other = new MenuNode();
        other.addChild((byte) 2, 50, (byte) 1, (byte) 1, null, null, (byte) 0);
        // Going back at the top level moves into the fallback node's children, here the hidden
        // entry keyed 50.
        view.root.fallback = other;
        view.handleKey((byte) -6);
        assertEquals(50, view.selected.key);

        view = list();
        // A submenu on the list makes the right soft key open it instead of the selected entry,
        // returning 0.
        view.root.submenu = other;
        assertEquals(0, view.handleKey((byte) -7));
        assertEquals(50, view.selected.key);
    }

    /** Keeps the strings a paint draws; like the phone's Graphics, it refuses a null one. */
    static class Drawn extends Graphics {
        Vector strings = new Vector();

        public void drawString(String text, int x, int y, int anchor) {
            // Throwing on null makes a paint that passes a null label fail the test.
            if (text == null) throw new NullPointerException();
            strings.addElement(text);
        }

        public void setColor(int rgb) {}

        public void setColor(int red, int green, int blue) {}

        public void fillRect(int x, int y, int width, int height) {}

        public void drawRect(int x, int y, int width, int height) {}

        public void drawLine(int x1, int y1, int x2, int y2) {}
    }

    @Test
    public void eachRowDrawsItsOwnAltLabelAndHiddenSoftKeysStayHidden() {
        MenuView view = list();
        view.renderer = Phone.start();
        view.selected.altLabel = "3";
        child(view.root, 4).altLabel = "7";
        Drawn g = new Drawn();
        // Each row's alternate label is drawn, not only the selected row's.
        view.paint(g);
        assertTrue(g.strings.contains("7"));
        assertTrue(g.strings.contains("Select"));

        // Soft key labels of "%hide" are not drawn, while the rows still are.
        view.root.leftSoftKey = "%hide";
        view.root.rightSoftKey = "%hide";
        g = new Drawn();
        view.paint(g);
        assertTrue(g.strings.contains("c"));
        assertFalse(g.strings.contains("%hide"));
    }

    @Test
    public void anOpenPopupTakesTheKeys() {
        MenuView view = list();
        MenuNode a = view.selected;
        PopupMenu popup = new PopupMenu(null, (byte) -6, null);
        popup.labels = new String[]{"Options", "About", "Back"};
        popup.visible = true;
        view.root.popup = popup;
        // The left soft key is the key this popup was built with, so it opens the popup for
        // selection.
        view.handleKey((byte) -6);
        assertTrue(popup.selecting);
        view.handleKey((byte) -2);
        assertEquals(2, popup.selected);
        // While the popup is selecting, up and down move within it and the menu selection stays on
        // a.
        view.handleKey((byte) -1);
        view.handleKey((byte) -1);
        assertEquals(1, popup.selected);
        assertSame(a, view.selected);
        // The right soft key closes the popup and resets its selection to 0.
        view.handleKey((byte) -7);
        assertTrue(!popup.selecting);
        assertEquals(0, popup.selected);
    }
}
