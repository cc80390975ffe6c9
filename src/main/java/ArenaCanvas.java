/*
 * Runs the arena game on a 176 by 220 canvas. run() loops about every 100 ms: it calls update(),
 * then repaint(), then waits briefly for paint() to set paintDone. Startup alternates between
 * paint() and update() through phase: paint fills the screen (0→1), update loads the texts (1→2),
 * paint shows a loading line (2→3), and update builds the menu tree and loads or creates the
 * roster (3→4). After that, keyPressed and keyReleased route input by screens.selected.key,
 * sharing selectedUnit, battle.player, units and the dial with paint(). The roster is kept in
 * saveStore at fixed byte offsets that saveGame and loadGame must both follow.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas class for DSA Arena game
 */
class ArenaCanvas extends Canvas implements Runnable {
    /**
     * Menu key of the node that shows a running battle. Input, pausing, painting and music
     * resumption all branch on it.
     */
    static final int BATTLE_SCREEN = 16;
    
    static final int ITEM_BASE = 100;
    /**
     * The '^' at the end is the forced line break that wrapText recognises, so the prefix always
     * sits on a line of its own.
     */
    static final String MESSAGE_PREFIX = "[1.0.0]^";
    /**
     * Written as byte 0 of the save record. loadGame treats any other first byte as meaning there
     * is no save.
     */
    static final byte SAVE_MAGIC = 0x18;
    
    // Background images and scrolling
    Image skyImage, groundImage, hillsImage, boxImage;
    Image[] heroImages;
    Image[] opponentImages;
    Font font;
    int skyOffset, groundOffset, animationStep, hillOffset;
    /**
     * Direction of the hills' ping-pong scroll: -1 moves them left, 1 moves them right. update()
     * flips it at either end of their range.
     */
    int scrollDir = -1;
    
    /**
     * gameTime advances 100 per update unless paused and drives scrolling, blinking and dial
     * timeouts.
     */
    long frameTime, gameTime;
    /**
     * Time at which the current frame began. run() measures both the paint wait and the sleep from
     * it.
     */
    long frameStart = 0;
    /**
     * Set to 0 before each repaint. update() and paint() set it back to 1, and run() waits on
     * that.
     */
    byte paintDone = 1;
    /**
     * Time of the last left or right step in the opponent level picker.
     */
    long lastTick;
    
    final GameMIDlet midlet;

    // State & Controls
    byte mode;
    /**
     * Set by playMusic. Cleared when music stops for the dial, so the way back from practise
     * restarts music only once.
     */
    boolean musicStarted;
    /**
     * Raised while texts are wrapped, menus are built or music is switched. Key handlers, update()
     * and paint() do nothing while it is set.
     */
    boolean loading;
    boolean paused;
    /**
     * Checked by run() after each frame, which then calls midlet.quit().
     */
    boolean exitRequested = false;
    /**
     * Pixel offset subtracted from the text's start y in drawText. Screen 85 changes it in steps
     * of 16.
     */
    int textScroll;
    /**
     * 0 after a left step and 1 after a right step in the opponent picker. -1 until the first
     * step.
     */
    byte lastNav;
    /**
     * Set on a key press that the pattern matcher consumed on the dial, so the matching release is
     * swallowed instead of also navigating.
     */
    boolean keyConsumed;
    /**
     * 1 while the name or the state-2 panel is being edited. It blocks the -7 commit on keys 45
     * and 46.
     */
    byte editing;
    boolean imagesPending = true;
    /**
     * Opponent level. The picker wraps it within 1..15.
     */
    int opponentLevel;
    /**
     * Last text wrapped by drawText. It is compared by reference, so only a different String
     * object causes a rewrap.
     */
    String lastText;
    /**
     * 1 while music is on, 0 while it is off. Every playMusic call checks it.
     */
    byte musicMode;
    int lastKey;
    /**
     * Chooses traits (true) or skills (false) for the purchase made under key 69.
     */
    boolean buyingTrait;

    // Data & Entities
    byte selectedIndex;
    /**
     * Creature shown in the current panel. Depending on the screen it is the player, the opponent,
     * a roster entry or an unsaved copy being edited.
     */
    Creature selectedUnit;
    /**
     * Roster of saved creatures. The creation path stops adding at five, and the count is stored
     * as a single byte.
     */
    Vector units;
    /**
     * Track names in the same order as they were added to bgm, so a name's position here is the
     * index that bgm.play takes.
     */
    Vector trackNames;

    // UI & Menus
    MenuView screens;
    T9TextInput nameInput;
    KeyPatternMatcher patternMatcher;
    Dial dial;
    /**
     * Wrapped lines of the current text, rebuilt by wrapText.
     */
    Vector lines;
    /**
     * Index of the trait or skill that the confirm node (key 69) would buy.
     */
    byte purchaseIndex;

    /**
     * Shared random source, seeded from the clock in initScreens.
     */
    public static Random random;
    /**
     * Boot and run stage: 0 to 4 during startup, 5 after the first screen is left, 6 after the
     * title screen.
     */
    byte phase = 0;
    byte traitCount;
    byte skillCount;
    byte rosterMode = -1;
    
    /**
     * Number of entries in lines. drawText loops over this count, and screen 85 scrolls by it.
     */
    int lineCount;
    /**
     * Text that paint() draws on screen 85.
     */
    String message;
    boolean selecting = false;
    BattleScene battle;
    /**
     * Base creature that new units are copied from.
     */
    Creature unitTemplate;
    /**
     * Record buffer holding the save. Its position field is both read and moved by loadGame and
     * saveGame.
     */
    RecordStoreBuffer saveStore;

    MidiPlayer bgm = new MidiPlayer(true);

    /**
     * Starts empty. loadStrings fills it, so getText fails before phase 1 has run.
     */
    String[] texts;

    // Menu nodes
    MenuNode practiseMenu, arenaMenu, skillMenu, tempMenu, fightMenu, 
             dialog, mainMenu, traitMenu, pauseMenu, dialMenu, 
             confirmMenu, editMenu, scratchMenu, spareMenu;

    /**
     * Sets up only the state that needs no texts. The menus need getText, so update() builds them
     * later, in phase 3.
     */
    ArenaCanvas(GameMIDlet midlet) {
        trackNames = new Vector();
        nameInput = new T9TextInput(6);
        saveStore = new RecordStoreBuffer("DSA_Arena");
        lastNav = -1;
        opponentLevel = 1;
        texts = new String[0];
        lines = new Vector();
        units = new Vector();
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        phase = 0; 
    }

    /** Fixed-point (16.16) division, 0 when dividing by zero */
    public static int fixedDiv(int dividend, int divisor) {
        if (divisor == 0) {
            return 0;
        }
        return (int) (((long) dividend << 32) / divisor >> 16);
    }

    /** Integer to fixed-point (16.16) */
    public static int toFixed(int value) {
        // Example: 3 becomes 196608.
        return value << 16;
    }

    /** Fixed-point (16.16) multiplication */
    public static int fixedMul(int left, int right) {
        return (int) ((long) left * right >> 16);
    }

    /** Round a fixed-point (16.16) value to a whole number */
    public static int fixedRound(int value) {
        return value + 32768 & ~0xffff;
    }

    /** Fixed-point (16.16) to integer */
    public static int fromFixed(int value) {
        return value >> 16;
    }

    /** Initialize screen objects */
    public void initScreens() {
        screens = new MenuView(this);
        dial = new Dial(this);
        patternMatcher = new KeyPatternMatcher(this);
        battle = new BattleScene(this);

        random = new Random();
        // Seeded from the clock, so each run rolls differently.
        random.setSeed(System.currentTimeMillis()); 

        // screens.root is the root node; update() sets its title and soft keys once the
        // background images load.
        scratchMenu = screens.root;
        scratchMenu.title = null;
        scratchMenu.leftSoftKey = null;
        scratchMenu.rightSoftKey = null;
        scratchMenu.addChild((byte) 2, 10, (byte) 1, (byte) 1, null, null, (byte) 0);

        // The menu starts on the child created with 10. update(), keyReleased and paint() treat
        // that key as the first screen.
        screens.selected = (MenuNode) scratchMenu.children.elementAt(0);
        scratchMenu = (MenuNode) scratchMenu.children.elementAt(0);
        scratchMenu.title = getText(4);
        scratchMenu.leftSoftKey = null;
        scratchMenu.rightSoftKey = getText(5);
        // Child 78 is the blinking title screen. Any key released there moves on to the main menu.
        scratchMenu.addChild((byte) 2, 78, (byte) 1, (byte) 1, null, null, (byte) 0);

        mainMenu = (MenuNode) scratchMenu.children.elementAt(0);
        spareMenu = mainMenu;
        // Main menu positions 0 to 7 get keys 1, 8, 2, 3, 4, 5, 6 and 7. Later code reaches them
        // by position: 1 returns from mode 1, 2 is practise, 3 is the editor, 4 is options and 7
        // is exit.
        scratchMenu.submenu = mainMenu;
        mainMenu.title = getText(6);
        mainMenu.rightSoftKey = getText(7);
        mainMenu.addChild((byte) 0, 1, (byte) 1, (byte) 1, getText(8), null, (byte) 0);
        mainMenu.addChild((byte) 0, 8, (byte) 1, (byte) 1, getText(9), null, (byte) 0);
        mainMenu.addChild((byte) 0, 2, (byte) 1, (byte) 1, getText(0), null, (byte) 0);
        mainMenu.addChild((byte) 0, 3, (byte) 1, (byte) 1, getText(11), null, (byte) 0);
        mainMenu.addChild((byte) 0, 4, (byte) 1, (byte) 1, getText(12), null, (byte) 0);
        mainMenu.addChild((byte) 0, 5, (byte) 1, (byte) 1, getText(13), null, (byte) 0);
        mainMenu.addChild((byte) 0, 6, (byte) 1, (byte) 1, getText(14), null, (byte) 0);
        mainMenu.addChild((byte) 0, 7, (byte) 1, (byte) 1, getText(15), null, (byte) 0);

        scratchMenu = (MenuNode) mainMenu.children.elementAt(0);
        scratchMenu.title = getText(16);
        scratchMenu.leftSoftKey = getText(6);
        scratchMenu.rightSoftKey = getText(5);
        // The arena chain is key 1 (or key 8, redirected to it), then 99 for the opponent preview,
        // 15 for opponent choice and 16 for the battle.
        scratchMenu.addChild((byte) 2, 99, (byte) 1, (byte) 1, null, null, (byte) 0);
        arenaMenu = scratchMenu;

        scratchMenu = (MenuNode) scratchMenu.children.elementAt(0);
        scratchMenu.title = getText(18);
        scratchMenu.leftSoftKey = getText(17);
        scratchMenu.rightSoftKey = getText(5);
        scratchMenu.addChild((byte) 2, 15, (byte) 1, (byte) 1, null, null, (byte) 0);
        // opponentMenu is the key-99 node. Its child 15 is configured next, after pauseMenu
        // exists, so that the child can point at it.
        MenuNode opponentMenu = scratchMenu;

        // pauseMenu is the battle screen's fallback; its chain is key 75, then key 76, where -6
        // commits the battle.
        pauseMenu = new MenuNode();
        pauseMenu.title = getText(78);
        pauseMenu.leftSoftKey = getText(80);
        pauseMenu.rightSoftKey = getText(6);
        pauseMenu.addChild((byte) 2, 75, (byte) 1, (byte) 1, null, null, (byte) 0);
        scratchMenu = (MenuNode) pauseMenu.children.elementAt(0);
        scratchMenu.title = getText(79);
        scratchMenu.leftSoftKey = getText(3);
        scratchMenu.rightSoftKey = getText(2);
        scratchMenu.addChild((byte) 2, 76, (byte) 1, (byte) 1, null, null, (byte) 0);
        
        scratchMenu = opponentMenu;
        scratchMenu = (MenuNode) scratchMenu.children.elementAt(0);
        scratchMenu.title = getText(21);
        scratchMenu.leftSoftKey = getText(19);
        scratchMenu.rightSoftKey = null;
        // Leaving the battle screen backwards falls back to the pause chain instead of the key-15
        // node.
        scratchMenu.fallback = pauseMenu;
        scratchMenu.addChild((byte) 2, 16, (byte) 1, (byte) 1, null, null, (byte) 0);
        // fightMenu is the key-15 node. keyReleased puts it back as pauseMenu's fallback each time
        // the battle pauses.
        fightMenu = scratchMenu;

        // dialMenu holds the dial (key 74). Popup slot 4 is filled at runtime with the entry to
        // return to, so it starts as null.
        dialMenu = new MenuNode();
        dialMenu.title = getText(22);
        dialMenu.rightSoftKey = getText(23);
        dialMenu.addChild((byte) 2, 74, (byte) 1, (byte) 1, null, null, (byte) 0);
        dialMenu.popup = new PopupMenu(font, (byte) -6, this);
        dialMenu.popup.setItems(new String[]{getText(12), getText(24), getText(25), getText(14), getText(17)}, new MenuNode[]{null, null, null, null, null});

        // Practise menu layout: child 0 heads the traits and children 1..n hold Dial.labels. An
        // empty entry follows, then the key-28 header at n + 2, then Dial.altLabels from n + 3.
        // keyReleased indexes children by exactly these positions.
        scratchMenu = (MenuNode) mainMenu.children.elementAt(2);
        scratchMenu.title = getText(0);
        scratchMenu.leftSoftKey = getText(17);
        scratchMenu.rightSoftKey = getText(7);
        // Header row at position 0. keyReleased shows or hides it according to traitCount.
        scratchMenu.addChild((byte) 1, 20, (byte) 1, (byte) 1, getText(27), null, (byte) 0);

        int i = 0;
        while (i < Dial.labels.length) {
            scratchMenu.addChild((byte) 0, 120 + i, (byte) 1, (byte) 1, Dial.labels[i], null, (byte) (i + 1));
            i++;
        }
        // With n trait labels, this separator lands at position n + 1, which keyReleased skips.
        scratchMenu.addChild((byte) 1, 27, (byte) 1, (byte) 1, "", null, (byte) 0);
        scratchMenu.addChild((byte) 1, 28, (byte) 1, (byte) 1, getText(28), null, (byte) 0);
        
        int j = 0;
        while (j < Dial.altLabels.length) {
            scratchMenu.addChild((byte) 0, 130 + j, (byte) 1, (byte) 1, Dial.altLabels[j], null, (byte) (-j - 1));
            j++;
        }
        practiseMenu = scratchMenu;
        
        // Keys 120 to 139 lead to the dial node, which keyReleased sets up for the chosen entry.
        scratchMenu.submenu = dialMenu;
        scratchMenu = (MenuNode) mainMenu.children.elementAt(3);
        scratchMenu.title = getText(11);
        scratchMenu.leftSoftKey = getText(17);
        scratchMenu.rightSoftKey = getText(7);
        // Editor positions 0 to 4 hold keys 40 (roster), 41 (create), 42 (modify), 79 (delete) and
        // 43 (shop). The next blocks fill them by those positions.
        scratchMenu.addChild((byte) 0, 40, (byte) 1, (byte) 1, getText(30), null, (byte) 0);
        scratchMenu.addChild((byte) 0, 41, (byte) 1, (byte) 1, getText(31), null, (byte) 0);
        scratchMenu.addChild((byte) 0, 42, (byte) 1, (byte) 1, getText(32), null, (byte) 0);
        scratchMenu.addChild((byte) 0, 79, (byte) 1, (byte) 1, getText(33), null, (byte) 0);
        scratchMenu.addChild((byte) 0, 43, (byte) 1, (byte) 1, getText(34), null, (byte) 0);
        editMenu = scratchMenu;

        scratchMenu = (MenuNode) editMenu.children.elementAt(0);
        scratchMenu.title = getText(30);
        scratchMenu.leftSoftKey = getText(17);
        scratchMenu.rightSoftKey = getText(7);
        // Key 44 is the roster browser. Left and right step through units, and -7 makes the shown
        // unit the player.
        scratchMenu.addChild((byte) 2, 44, (byte) 1, (byte) 1, null, null, (byte) 0);
        scratchMenu.submenu = editMenu;

        scratchMenu = (MenuNode) editMenu.children.elementAt(1);
        scratchMenu.title = getText(31);
        scratchMenu.leftSoftKey = getText(17);
        scratchMenu.rightSoftKey = getText(35);
        // Key 45 is the creation panel. keyReleased adds the unit on -7 while the roster holds
        // fewer than five.
        scratchMenu.addChild((byte) 2, 45, (byte) 1, (byte) 1, null, null, (byte) 0);
        scratchMenu.submenu = editMenu;

        scratchMenu = (MenuNode) editMenu.children.elementAt(2);
        scratchMenu.title = getText(32);
        scratchMenu.leftSoftKey = getText(17);
        scratchMenu.rightSoftKey = getText(35);
        // Key 46 edits a copy of the player. On -7 the copy replaces its parent in units.
        scratchMenu.addChild((byte) 2, 46, (byte) 1, (byte) 1, null, null, (byte) 0);
        scratchMenu.submenu = editMenu;

        scratchMenu = (MenuNode) editMenu.children.elementAt(3);
        scratchMenu.title = getText(33);
        scratchMenu.leftSoftKey = getText(17);
        scratchMenu.rightSoftKey = getText(36);
        // Key 80 browses units for deletion. Its child 81 is the confirm node, and -6 there
        // removes the unit at selectedIndex.
        scratchMenu.addChild((byte) 2, 80, (byte) 1, (byte) 1, null, null, (byte) 0);
        scratchMenu = (MenuNode) scratchMenu.children.elementAt(0);
        scratchMenu.title = getText(79);
        scratchMenu.leftSoftKey = getText(3);
        scratchMenu.rightSoftKey = getText(2);
        scratchMenu.addChild((byte) 2, 81, (byte) 1, (byte) 1, null, null, (byte) 0);
        // Parent is the key-80 node, so confirming or cancelling returns to the browser.
        scratchMenu.submenu = scratchMenu.parent;

        scratchMenu = (MenuNode) editMenu.children.elementAt(4);
        scratchMenu.title = getText(34);
        scratchMenu.leftSoftKey = getText(17);
        scratchMenu.rightSoftKey = getText(7);
        scratchMenu.addChild((byte) 1, 47, (byte) 1, (byte) 1, getText(39), null, (byte) 0);
        scratchMenu.addChild((byte) 0, 48, (byte) 1, (byte) 1, getText(27), null, (byte) 0);
        scratchMenu.addChild((byte) 0, 49, (byte) 1, (byte) 1, getText(28), null, (byte) 0);
        // From here on editMenu refers to the shop node (key 43), not the editor. Its children are
        // 47 (a header), 48 (traits) and 49 (skills).
        editMenu = scratchMenu;

        // confirmMenu is the shared confirmation node (key 69) for buying a trait or skill. Its
        // fallback is set to the entry that opened it.
        confirmMenu = new MenuNode();
        confirmMenu.title = getText(79);
        confirmMenu.leftSoftKey = getText(3);
        confirmMenu.rightSoftKey = getText(2);
        confirmMenu.addChild((byte) 2, 69, (byte) 1, (byte) 1, null, null, (byte) 0);
        scratchMenu = (MenuNode) editMenu.children.elementAt(1);
        scratchMenu.title = getText(27);
        scratchMenu.rightSoftKey = getText(40);
        // Three rows with keys 50, 51 and 52 head the trait list. keyReleased therefore reads
        // entries from position 3, and it stops -7 on keys 50 to 67.
        scratchMenu.addChild((byte) 1, 50, (byte) 0, (byte) 2, getText(41), "", (byte) 0);
        scratchMenu.addChild((byte) 1, 51, (byte) 0, (byte) 2, "", "", (byte) 0);
        scratchMenu.addChild((byte) 1, 52, (byte) 0, (byte) 2, getText(27), getText(42), (byte) 0);

        byte k = 0;
        while (k < Dial.labels.length) {
            // Keys 100 + k map back to trait index k through key - 100. The second label shows the
            // price followed by the unit text.
            scratchMenu.addChild((byte) 0, (byte) (100 + k), (byte) 0, (byte) 2, Dial.labels[k],
                    new StringBuffer().append(Dial.prices[k]).append(" ").append(getText(51)).toString(), (byte) 1);
            k++;
        }
        traitMenu = scratchMenu;
        // Any entry in the list leads to the shared confirmation node.
        scratchMenu.submenu = confirmMenu;

        traitMenu.popup = new PopupMenu(font, (byte) -6, this);
        // Three choices: 0 does nothing, 1 shows the description of an unowned trait, 2 goes back.
        // They are handled in keyReleased.
        traitMenu.popup.setItems(new String[]{getText(12), getText(14), getText(17)}, new MenuNode[]{null, null, null});
        traitMenu.popup.visible = true;
        scratchMenu = (MenuNode) editMenu.children.elementAt(2);
        scratchMenu.title = getText(28);
        scratchMenu.rightSoftKey = getText(40);
        scratchMenu.addChild((byte) 1, 59, (byte) 0, (byte) 2, getText(41), "", (byte) 0);
        scratchMenu.addChild((byte) 1, 60, (byte) 0, (byte) 2, "", "", (byte) 0);
        // Skill headers use keys 59 to 61, which fall inside the same 50..67 stop range as the
        // trait headers.
        scratchMenu.addChild((byte) 1, 61, (byte) 0, (byte) 2, getText(28), getText(42), (byte) 0);

        byte l = 0;
        while (l < Dial.altLabels.length) {
            // Keys 110 + l map back to skill index l.
            scratchMenu.addChild((byte) 0, (byte) (110 + l), (byte) 0, (byte) 2, Dial.altLabels[l],
                    new StringBuffer().append(Dial.altPrices[l]).append(" ").append(getText(51)).toString(), (byte) 1);
            l++;
        }
        skillMenu = scratchMenu;
        scratchMenu.submenu = confirmMenu;

        skillMenu.popup = new PopupMenu(font, (byte) -6, this);
        skillMenu.popup.setItems(new String[]{getText(12), getText(14), getText(17)}, new MenuNode[]{null, null, null});
        skillMenu.popup.visible = true;
        scratchMenu = (MenuNode) mainMenu.children.elementAt(4);
        scratchMenu.title = getText(12);
        scratchMenu.leftSoftKey = getText(17);
        scratchMenu.rightSoftKey = getText(7);
        // Key 70 toggles music. keyReleased refreshes its label each time key 4 is entered.
        scratchMenu.addChild((byte) 0, 70, (byte) 1, (byte) 1, getText(44), null, (byte) 0);

        scratchMenu = (MenuNode) mainMenu.children.elementAt(7);
        scratchMenu.title = getText(15);
        scratchMenu.leftSoftKey = getText(3);
        scratchMenu.rightSoftKey = getText(2);
        scratchMenu.addChild((byte) 2, 77, (byte) 1, (byte) 1, null, null, (byte) 0);

        dialog = new MenuNode();
        dialog.title = getText(14);
        dialog.leftSoftKey = getText(17);
        // Key 85 is the only child: the scrolling text page. Its title and message are set by
        // whoever opens it.
        dialog.addChild((byte) 1, 85, (byte) 1, (byte) 1, "", null, (byte) 0);

        unitTemplate = new Creature(this);
        // Each new unit starts as a copy of this template.
        unitTemplate.init((byte) 1, getText(48), new int[]{0, 40, 120, 6, 6, 30, 0, 0, 10, 10, 10, 10, 10}, (byte) 0);

        try {
            // A missing image leaves boxImage null. paint() draws it only in phase 5.
            boxImage = Image.createImage("/box");
        } catch (Exception e) {}

        // Blocks input and painting while the sound set and the save are read.
        loading = true;
        
        // The registration order gives the indices playMusic looks up: menu 0, win 1, lose 2,
        // level 3, title 4.
        trackNames.addElement("menu"); bgm.addSound("menu", "audio/midi");
        trackNames.addElement("win"); bgm.addSound("win", "audio/midi");
        trackNames.addElement("lose"); bgm.addSound("lose", "audio/midi");
        trackNames.addElement("level"); bgm.addSound("level", "audio/midi");
        trackNames.addElement("title"); bgm.addSound("title", "audio/midi");
        
        // No saved game: start with one fresh unit
        if (loadGame() == -1) {
            // Copies the rolled stats into bases so the unit starts with base equal to current.
            Creature unit = unitTemplate.copy();
            unit.randomizeStats();
            for (int idx = 0; idx < unit.stats.length; idx++) {
                unit.bases[idx] = unit.stats[idx];
            }
            units.addElement(unit);
            battle.player = unit;
            // Writes the new unit at once, so the next start finds a save.
            saveGame();
        }
        
        loading = false;
    }

    /** Split text at wrap points */
    public String[] splitWord(int width, String word) {
        // Splits at the first '~' and drops the marker: "abc~def" gives "abc-" and "def". A word
        // without a marker stays whole: "abcdef" gives "abcdef" and "".
        String[] parts = new String[2];
        // Byte index: words are expected to stay short.
        byte breakPos = -1;
        
        for (byte i = 0; i < word.length(); i++) {
            if (word.charAt(i) == '~') { // Break marker
                breakPos = i; 
                break;
            }
        }
        if (breakPos < 0) {
            parts[0] = word;
            parts[1] = "";
            return parts;
        }
        
        parts[0] = new StringBuffer().append(word.substring(0, breakPos)).append("-").toString();
        parts[1] = word.substring(breakPos + 1, word.length());
        
        return parts;
    }

    /** Wrap text to width */
    public void wrapText(int width, String text) {
        // Greedy wrapper. Spaces separate words, '^' forces a break after the pending words, and
        // '~' marks where an overlong word may break. Each finished line is appended to lines, and
        // then lineCount is set. Example: "a b^c" gives "a b", then "c".
        String testLine = "";
        String line = "";
        int lineStart = 0;
        // Leaves an 8-pixel margin inside the clip width.
        width -= 8;
        
        for (short i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '^') {
                String word = text.substring(lineStart, i);
                // line is only ever reset to the literal "", so the reference comparison tells the
                // first word of a line apart.
                String test = (line == "") ? word : new StringBuffer().append(line).append(" ").append(word).toString();
                
                // Too wide: the pending line is emitted first and the word starts a new one.
                // Because of the forced break, the word then also ends up on a line of its own.
                if (font.substringWidth(test, 0, test.length()) > width - 1) {
                    lines.addElement(line);
                    if (font.substringWidth(word, 0, word.length()) > width - 1) {
                        String[] parts = splitWord(width, word);
                        lines.addElement(parts[0]);
                        word = parts[1];
                    }
                    // '^' closes the line even when the last word did not fit, so the word is
                    // emitted at once rather than kept.
                    lines.addElement(word);
                } else {
                    lines.addElement(test);
                    testLine = "";
                }
                line = ""; 
                // Skip past the break character so it never appears in a word.
                lineStart = i + 1;
            }
            
            if (text.charAt(i) == ' ') {
                String word = text.substring(lineStart, i);
                String testLineWithWord = (line == "") ? word : new StringBuffer().append(line).append(" ").append(word).toString();
                
                // The line under construction is flushed once adding the word would overflow. Its
                // first '~' is dropped, since no break was taken there.
                if (font.substringWidth(testLineWithWord, 0, testLineWithWord.length()) > width - 1) {
                    for (short j = 0; j < line.length(); j++) {
                        if (line.charAt(j) == '~') {
                            line = new StringBuffer().append(line.substring(0, j)).append(line.substring(j + 1, line.length())).toString();
                            break;
                        }
                    }
                    lines.addElement(line);
                    if (font.substringWidth(word, 0, word.length()) > width - 1) {
                        String[] parts = splitWord(width, word);
                        lines.addElement(parts[0]);
                        word = parts[1];
                    }
                    // The word, or its part after the break, begins the next line.
                    line = word;
                } else {
                    line = testLineWithWord;
                }
                lineStart = i + 1;
            }
            
            // The last character flushes the remaining line. This runs in addition to a space or
            // '^' branch that the same character triggered.
            if (text.length() - 1 == i) {
                String word = text.substring(lineStart, i + 1);
                String testLineWithWord = (line == "") ? word : new StringBuffer().append(line).append(" ").append(word).toString();
                
                if (font.substringWidth(testLineWithWord, 0, testLineWithWord.length()) > width - 1) {
                    lines.addElement(line);
                    if (font.substringWidth(word, 0, word.length()) > width - 1) {
                        String[] parts = splitWord(width, word);
                        lines.addElement(parts[0]);
                        word = parts[1];
                    }
                    lines.addElement(word);
                } else {
                    for (short j = 0; j < testLineWithWord.length(); j++) {
                        if (testLineWithWord.charAt(j) == '~') {
                            testLineWithWord = new StringBuffer().append(testLineWithWord.substring(0, j)).append(testLineWithWord.substring(j + 1, testLineWithWord.length())).toString();
                            break;
                        }
                    }
                    lines.addElement(testLineWithWord);
                }
            }
        }
        // The '^' branch and the last word add lines with their '~' markers still in.
        for (int k = 0; k < lines.size(); k++) {
            String shown = (String) lines.elementAt(k);
            for (int at = shown.indexOf('~'); at >= 0; at = shown.indexOf('~')) {
                shown = new StringBuffer().append(shown.substring(0, at)).append(shown.substring(at + 1)).toString();
            }
            lines.setElementAt(shown, k);
        }
        lineCount = lines.size();
    }

    /** Draw text box with scrolling */
    public void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        // Rewraps only when given a different String object, so paint can call this every frame
        // cheaply. Lines are drawn 16 pixels apart, starting at y minus textScroll. Only lines
        // whose y lies in 24..185 are drawn.
        try {
            if (lastText != text) {
                // Raising loading makes key handlers ignore input while lines is being rebuilt.
                loading = true;
                textScroll = 0;
                lineCount = 0;
                lines.removeAllElements();
                // Wraps to the current clip width, which paint() sets to 176.
                wrapText(g.getClipWidth(), text);
                lastText = text;
                System.gc();
                loading = false;
            }
            
            // Ends as the index of the last line that was drawn. The scrollbar thumb position
            // follows from it.
            int visibleLine = 0;
            int testY = y - textScroll;
            
            if (lines != null && lineCount > 0 && !loading) {
                try {
                    for (int i = 0; i < lineCount; i++) {
                        String line = (String) lines.elementAt(i);
                        if (testY >= 24 && testY <= 185) {
                            drawShadowText(g, line, x, testY, anchor, color);
                            visibleLine = i;
                        }
                        testY = testY + 16;
                    }
                } catch (Exception e) {}

                // Example: 21 lines give 336 pixels, which is over 220, so the scrollbar is drawn.
                int totalHeight = lineCount * 16;

                // Draw scrollbar
                if (totalHeight > 220) {
                    int scrollBarHeight = 161;
                    int scrollBarY = 32;
                    int scrollBarThumbY = scrollBarY;
                    // Example for 21 lines: 161·11/20 = 88 pixels of thumb.
                    int scrollBarThumbHeight = (scrollBarHeight * 11 / (lineCount - 1));
                    
                    g.setColor(16777215);
                    g.fillRect(170, scrollBarY, 4, scrollBarHeight);

                    if (visibleLine <= 11) scrollBarThumbY = scrollBarY;
                    if (visibleLine > 11) scrollBarThumbY = scrollBarY + (scrollBarHeight * (visibleLine - 11)) / (lineCount - 1);
                    // When the final line is visible the thumb is pinned to the bottom: 193 - 88 =
                    // 105 in the 21-line case.
                    if (visibleLine == lineCount - 1) scrollBarThumbY = (scrollBarY + scrollBarHeight) - scrollBarThumbHeight;
                    
                    g.setColor(16744576);
                    g.fillRect(170, scrollBarThumbY, 4, scrollBarThumbHeight);
                    g.setColor(0);
                    g.drawRect(170, scrollBarY, 4, scrollBarHeight);
                }
            }
        } catch (Exception e) {}
    }

    /** Draw text with shadow */
    public static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color) {
        // Draws a black copy one pixel down and right, then the coloured text over it.
        g.setColor(0, 0, 0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Get localized text */
    public String getText(int id) {
        // Index must be inside texts. An index that the loaded language did not define returns
        // null.
        return texts[id];
    }

    /** App pause handler */
    protected void hideNotify() {
        // When the app is hidden mid-battle, a -6 release is simulated. It takes the same path as
        // the soft key: battle.onKeyPressed, then pausing, then screens.handleKey.
        if (phase > 4 && screens.selected.key == BATTLE_SCREEN) {
            keyReleased(-6);
        }
    }

    /** Key press handler */
    public void keyPressed(int keyCode) {
        // Only the dial (74) and the battle screen act on presses. Every other screen reacts in
        // keyReleased.
        int key;
        if (loading) return;
        if (phase < 4) return;
        key = mapKey(keyCode);
        
        if (screens.selected.key == 74 || screens.selected.key == BATTLE_SCREEN) {
            // Soft keys and select are left to keyReleased, so battle sees them only once.
            if (screens.selected.key == BATTLE_SCREEN && key != -6 && key != -7 && key != -5) {
                battle.onKeyPressed(key);
            }
            
            if (patternMatcher.active) {
                // On the dial a consumed digit must not also navigate on release. -6 is exempt so
                // its release still reaches the menus.
                if (screens.selected.key != BATTLE_SCREEN && key != -6) {
                    keyConsumed = true;
                }
                patternMatcher.onDigit(key, gameTime);
                // When the matcher stops on this key, a dial in entry mode 1 moves on to mode 2.
                if (!patternMatcher.active && dial.mode == 1) {
                    dial.mode = 2;
                }
            }
        }
    }

    /** Key release handler */
    public void keyReleased(int keyCode) {
        // Translates the key, then runs screen-specific logic that may rewrite key, for example to
        // 0 (nothing), -6 or -7. After that the unit and the menu view receive the result. Many
        // branches end with return to keep the menu view from also moving. Any exception ends
        // handling of that release.
        try {
            if (loading) return;
            if (phase < 4) return;
            if (keyConsumed) {
                keyConsumed = false;
                return;
            }

            int key = mapKey(keyCode);
            
            // Menu navigation
            if (screens.selected.key == 10) {
                // -7 sets musicMode 0 (music off). -6 sets musicMode 1, starts the title track and
                // continues as -7. Every release here also saves.
                if (key == -7) {
                    musicMode = 0;
                    // Both choices leave the first screen's phase-4 state, so paint() shows the
                    // box image from here on.
                    phase = 5;
                }
                if (key == -6) {
                    musicMode = 1;
                    playMusic(0);
                    key = -7;
                    phase = 5;
                }
                saveGame();
            }
            
            if (screens.selected.key == 78) {
                // Any key on the title screen is turned into -7 so the menu view advances. The box
                // image is released, and menu music starts if it is on.
                key = -7;
                phase = 6;
                boxImage = null;
                if (musicMode == 1) playMusic(1);
            }
            
            // Opponent level selection
            if (screens.selected.key == 15) {
                // Example: going left from level 1 wraps to 15, whose tier is 2. Levels 1–5 give
                // tier 0, 6–10 tier 1 and 11–15 tier 2. The tier is set on the current opponent
                // first and then passed to Creature.create.
                selectedUnit.mode = 1;
                if (mode == 1) {
                    if (key == -3) {
                        lastNav = 0;
                        lastTick = gameTime;
                        opponentLevel--;
                        if (opponentLevel < 1) opponentLevel = 15;
                        if (opponentLevel <= 5) battle.opponent.tier = 0;
                        else if (opponentLevel <= 10) battle.opponent.tier = 1;
                        else battle.opponent.tier = 2;
                        
                        battle.opponent = Creature.create(this, opponentLevel, battle.opponent.tier);
                        selectedUnit = battle.opponent;
                        battle.opponent.loadSprites((byte) 0, battle.opponent.tier, 131072, "s", 2, false);
                        battle.opponent.frame = -1;
                    }
                    if (key == -4) {
                        lastNav = 1;
                        lastTick = gameTime;
                        opponentLevel++;
                        if (opponentLevel > 15) opponentLevel = 1;
                        if (opponentLevel <= 5) battle.opponent.tier = 0;
                        else if (opponentLevel <= 10) battle.opponent.tier = 1;
                        else battle.opponent.tier = 2;
                        
                        battle.opponent = Creature.create(this, opponentLevel, battle.opponent.tier);
                        selectedUnit = battle.opponent;
                        battle.opponent.loadSprites((byte) 0, battle.opponent.tier, 131072, "s", 2, false);
                        battle.opponent.frame = -1;
                    }
                }
            }
            
            if (screens.selected.key == BATTLE_SCREEN && (key == -6 || key == -7 || key == -5)) {
                battle.onKeyPressed(key);
            }
            
            // While digits are being entered on the dial, soft keys are ignored altogether.
            if (screens.selected.key == 74 && dial.mode == 1 && (key == -6 || key == -7)) return;
            
            // Roster navigation
            if (screens.selected.key == 44 || screens.selected.key == 80) {
                // Left and right wrap around the roster. Example: with three units, left from
                // index 0 goes to index 2.
                if (key == -3) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        selectedUnit = (Creature) units.elementAt(selectedIndex);
                    } else {
                        selectedIndex = (byte) units.size();
                        if (selectedIndex > 0) selectedIndex--;
                        selectedUnit = (Creature) units.elementAt(selectedIndex);
                    }
                    selectedUnit.cursor = 7;
                    selectedUnit.loadSprites((byte) 0, (byte) -1, 131072, "s", 2, false);
                    selectedUnit.frame = -1;
                }
                
                if (key == -4) {
                    if (selectedIndex < units.size() - 1) {
                        selectedIndex++;
                        selectedUnit = (Creature) units.elementAt(selectedIndex);
                    } else {
                        selectedIndex = 0;
                        selectedUnit = (Creature) units.elementAt(selectedIndex);
                    }
                    selectedUnit.cursor = 7;
                    selectedUnit.loadSprites((byte) 0, (byte) -1, 131072, "s", 2, false);
                    selectedUnit.frame = -1;
                }
                // A null check is needed here because the list can be empty.
                if (selectedUnit != null) {
                    selectedUnit.state = 1;
                    selectedUnit.mode = 1;
                    if (selectedUnit.cursor < 5) selectedUnit.cursor = 7;
                }
            }
            
            // Creation panel
            if (screens.selected.key == 45 && units.size() < 5) {
                // Requires selectedUnit to be the unit being created, which key 41 sets up.
                selectedUnit.mode = 0;
                
                // Outside name entry (naming 0), left and right flip state between 0 and 1.
                if (key == -3 && selectedUnit.naming == 0 && selectedUnit.selected == 0) {
                    selectedUnit.state--;
                    if (selectedUnit.state < 0) selectedUnit.state = 1;
                }
                if (key == -4 && selectedUnit.naming == 0 && selectedUnit.selected == 0) {
                    selectedUnit.state++;
                    if (selectedUnit.state > 1) selectedUnit.state = 0;
                }
                
                if (key == -7 && selectedUnit.state == 0) {
                    screens.selected.parent.leftSoftKey = getText(17);
                    screens.selected.parent.rightSoftKey = getText(35);
                }
                
                // Key 5 on state 0 starts name entry: naming 1 routes keys to nameInput and the
                // soft keys change. key becomes 0 so the press is not also typed.
                if (screens.selected.key == 45 && key == KEY_NUM5 && selectedUnit.state == 0 && selectedUnit.naming == 0) {
                    screens.selected.parent.leftSoftKey = getText(36);
                    screens.selected.parent.rightSoftKey = getText(10);
                    editing = 1;
                    selectedUnit.naming = 1;
                    key = 0;
                }
                
                if (selectedUnit.state == 0 && selectedUnit.naming == 1) {
                    // While naming, every key also goes to nameInput. -6 then erases a character,
                    // and -7 commits the text as the name.
                    nameInput.pressKey(key);
                    if (key == -6) {
                        nameInput.backspace();
                        key = 0;
                    }
                    if (key == -7) {
                        selectedUnit.name = nameInput.text;
                        if (selectedUnit.name == "") selectedUnit.name = getText(38);
                        editing = 0;
                        selectedUnit.naming = 0;
                        key = 0;
                    }
                }
                
                // In state 1 with an entry selected, -6 acts like key 5.
                if (selectedUnit.state == 1 && selectedUnit.selected == 1 && key == -6) key = KEY_NUM5;
                
                if (selectedUnit.state == 2 && (key == -7 || key == KEY_NUM5)) {
                    screens.selected.parent.leftSoftKey = getText(17);
                    screens.selected.parent.rightSoftKey = getText(35);
                }
                
                if (screens.selected.key == 45 && key == KEY_NUM5 && selectedUnit.state == 2) {
                    screens.selected.parent.leftSoftKey = null;
                    screens.selected.parent.rightSoftKey = getText(10);
                    editing = 1;
                    key = 0;
                }
            }
            
            if (screens.selected.key == 46 && selectedUnit != null) {
                selectedUnit.mode = 0;
                selectedUnit.level = 1;
            }
            
            // Scrolling text
            if (screens.selected.key == 85) {
                // The scrolling limit is lineCount·16 - 177. Example: 15 lines give 63. Up from 0
                // wraps to 63. Down steps 0, 16, 32, 48, 64 and then wraps to 0 once the offset is
                // no longer below 63.
                if (key == -1 || key == KEY_NUM2) {
                    if (lineCount * 16 > 177) {
                        if (textScroll > 0) textScroll -= 16;
                        else textScroll = (lineCount * 16) - 220 + 19 + 24;
                    }
                }
                if (key == -2 || key == KEY_NUM8) {
                    if (lineCount * 16 > 177) {
                        if (textScroll < (lineCount * 16) - 220 + 19 + 24) textScroll += 16;
                        else textScroll = 0;
                    }
                }
            }
            
            // Soft key handling
            if (key == -7) {
                // Both arena entries move to arenaMenu (the key-1 node). mode keeps which entry
                // was used: 0 for key 1, 1 for key 8. The trait and skill counts are recomputed
                // for the player.
                if (screens.selected.key == 1 || screens.selected.key == 8) {
                    dial.showAll = true;
                    if (screens.selected.key == 1 && !selecting) {
                        screens.selected = arenaMenu;
                        mode = 0;
                    }
                    if (screens.selected.key == 8 && !selecting) {
                        screens.selected = arenaMenu;
                        mode = 1;
                    }
                    if (units.size() > 0) {
                        if (battle.player == null) battle.player = (Creature) units.firstElement();
                        selectedUnit = battle.player;
                        battle.switchPhase((byte) 1);
                        screens.selected.rightSoftKey = getText(5);
                        traitCount = 0;
                        skillCount = 0;
                        for (byte i = 0; i < Dial.labels.length; i++) {
                            if (battle.player.traits[i] != 0) traitCount++;
                        }
                        for (byte i = 0; i < Dial.altLabels.length; i++) {
                            if (battle.player.skills[i] != 0) skillCount++;
                        }
                    } else {
                        selectedUnit = null;
                        screens.selected.rightSoftKey = null;
                    }
                }
                
                // Confirms the roster choice as player and saves. key is then treated as -6, so
                // the -6 branch and navigation below run for it.
                if (screens.selected.key == 44) {
                    battle.player = selectedUnit;
                    saveGame();
                    key = -6;
                }
                
                // The unit is added only outside name editing and while the roster holds fewer
                // than five.
                if (editing == 0 && screens.selected.key == 45 && units.size() < 5) {
                    battle.player = selectedUnit;
                    units.addElement(selectedUnit);
                    saveGame();
                    key = -6;
                }
                
                if (editing == 0 && screens.selected.key == 46 && units.size() > 0) {
                    // Puts the edited copy where its parent was. Example: [A, B, C] with copy B'
                    // of B becomes [A, B', B, C], then [A, B', C].
                    int idx = units.indexOf(selectedUnit.parent);
                    units.insertElementAt(selectedUnit, idx);
                    units.removeElement(selectedUnit.parent);
                    battle.player = selectedUnit;
                    saveGame();
                    key = -6;
                }
                
                lastKey = key;
                
                // Refreshes the trait shop when it is entered. Row 0 shows the player's remaining
                // points. Each entry gets type 2 if owned, or state 1 if its price exceeds the
                // points. Example: a price of 5 with 3 points gives state 1.
                if (screens.selected.key == 48 && units.size() > 0) {
                    ((MenuNode) screens.selected.children.elementAt(0)).altLabel = new StringBuffer().append("").append(battle.player.stats[Creature.ATTR_POINTS]).toString();
                    for (byte i = 0; i < Dial.labels.length; i++) {
                        MenuNode node = (MenuNode) screens.selected.children.elementAt(3 + i);
                        if (battle.player.traits[i] == 1) {
                            node.type = 2;
                        } else if (Dial.prices[i] > battle.player.stats[Creature.ATTR_POINTS]) {
                            node.type = 0;
                            node.state = 1;
                        } else {
                            node.type = 0;
                            node.state = 0;
                        }
                    }
                }
                
                // Same rules for skills, using skills and Dial.altPrices.
                if (screens.selected.key == 49 && units.size() > 0) {
                    ((MenuNode) screens.selected.children.elementAt(0)).altLabel = new StringBuffer().append("").append(battle.player.stats[Creature.ATTR_POINTS]).toString();
                    for (byte i = 0; i < Dial.altLabels.length; i++) {
                        MenuNode node = (MenuNode) screens.selected.children.elementAt(3 + i);
                        if (battle.player.skills[i] == 1) {
                            node.type = 2;
                        } else if (Dial.altPrices[i] > battle.player.stats[Creature.ATTR_POINTS]) {
                            node.type = 0;
                            node.state = 1;
                        } else {
                            node.type = 0;
                            node.state = 0;
                        }
                    }
                }
                
                // Header rows of both shop lists only record where a confirmation would return to.
                // Navigation stops there.
                if (screens.selected.key >= 50 && screens.selected.key <= 67) {
                    confirmMenu.fallback = screens.selected;
                    return;
                }
                
                // buyingTrait true marks a trait purchase and false a skill, for key 69 under -6.
                // An unaffordable or owned entry stops here.
                if (screens.selected.key >= 100 && screens.selected.key < 110) {
                    buyingTrait = true;
                    purchaseIndex = (byte) (screens.selected.key - 100);
                    if (Dial.prices[purchaseIndex] > battle.player.stats[Creature.ATTR_POINTS] || battle.player.traits[purchaseIndex] == 1) return;
                    confirmMenu.fallback = screens.selected;
                }
                
                if (screens.selected.key >= 110 && screens.selected.key < 120) {
                    buyingTrait = false;
                    purchaseIndex = (byte) (screens.selected.key - 110);
                    if (Dial.altPrices[purchaseIndex] > battle.player.stats[Creature.ATTR_POINTS] || battle.player.skills[purchaseIndex] == 1) return;
                    confirmMenu.fallback = screens.selected;
                }
                
                // Entering practise marks unowned traits and skills as type 2 and counts the owned
                // ones. The right soft key is dropped when nothing is owned.
                if (screens.selected.key == 2) {
                    dial.showAll = false;
                    traitCount = 0;
                    skillCount = 0;
                    if (units.size() > 0) {
                        if (battle.player == null) battle.player = (Creature) units.firstElement();
                        selectedUnit = battle.player;
                        for (byte i = 0; i < Dial.labels.length; i++) {
                            MenuNode node = (MenuNode) practiseMenu.children.elementAt(1 + i);
                            if (battle.player.traits[i] == 0) {
                                node.type = 2;
                            } else {
                                node.type = 0;
                                traitCount++;
                            }
                        }
                        for (byte i = 0; i < Dial.altLabels.length; i++) {
                            // Skill rows start at n + 3, after the n trait rows, the separator and
                            // the skill header.
                            MenuNode node = (MenuNode) practiseMenu.children.elementAt(Dial.labels.length + 3 + i);
                            if (battle.player.skills[i] == 0) {
                                node.type = 2;
                            } else {
                                node.type = 0;
                                skillCount++;
                            }
                        }
                        if (traitCount == 0 && skillCount == 0) {
                            screens.selected.rightSoftKey = null;
                        } else {
                            screens.selected.rightSoftKey = getText(7);
                        }
                    } else {
                        selectedUnit = null;
                        battle.player = selectedUnit;
                        screens.selected.rightSoftKey = null;
                        for (byte i = 0; i < Dial.labels.length; i++) {
                            ((MenuNode) practiseMenu.children.elementAt(1 + i)).type = 2;
                        }
                        for (byte i = 0; i < Dial.altLabels.length; i++) {
                            ((MenuNode) practiseMenu.children.elementAt(Dial.labels.length + 3 + i)).type = 2;
                        }
                    }
                    MenuNode node = (MenuNode) screens.selected.children.elementAt(0);
                    if (traitCount == 0) node.type = 2;
                    else node.type = 1;
                    // Position 8 is the skill header (n + 2) only while Dial.labels holds six
                    // entries.
                    node = (MenuNode) screens.selected.children.elementAt(8);
                    if (skillCount == 0) node.type = 2;
                    else node.type = 1;
                }
                
                // The dial opens only with at least one owned trait or skill. dialMenu.fallback
                // and popup slot 4 point back to this entry.
                if (screens.selected.key >= 120 && screens.selected.key < 140 && (units.size() > 0 && (traitCount != 0 || skillCount != 0))) {
                    if (musicMode == 1) {
                        bgm.stopAll();
                        musicStarted = false;
                    }
                    dialMenu.fallback = screens.selected;
                    dialMenu.popup.visible = true;
                    dialMenu.popup.nodes[4] = screens.selected;
                    patternMatcher.reset();
                    dial.lastTick = gameTime;
                    
                    // useTraits true selects Dial.labels and Dial.digitSets, false selects
                    // Dial.altLabels and Dial.altDigitSets. Keys 74 and 69 and the popup
                    // description use the same mapping.
                    if (screens.selected.key >= 120 && screens.selected.key < 130) {
                        byte idx = (byte) (screens.selected.key - 120);
                        // An unowned entry opens nothing.
                        if (battle.player.traits[idx] == 0) return;
                        dial.useTraits = true;
                        dial.masked = false;
                        dial.index = idx;
                        patternMatcher.maxErrors = (byte) Dial.digitSets[idx].length;
                    } else {
                        byte idx = (byte) (screens.selected.key - 130);
                        if (battle.player.skills[idx] == 0) return;
                        dial.useTraits = false;
                        dial.masked = false;
                        dial.index = idx;
                        patternMatcher.maxErrors = (byte) Dial.altDigitSets[idx].length;
                    }
                }
                
                // Opponent preview
                if (screens.selected.key == 99) {
                    if (battle.player == null) return;
                    
                    if (mode == 1) {
                        if (battle.player.stats[0] > 2) {
                            opponentLevel = battle.player.stats[0] - 2;
                            if (opponentLevel > Creature.statTables[battle.opponent.tier].length) {
                                opponentLevel = Creature.statTables[battle.opponent.tier].length;
                            }
                        } else {
                            opponentLevel = 1;
                        }
                        battle.opponent = Creature.create(this, opponentLevel, battle.opponent.tier);
                    }
                    
                    selectedUnit = battle.opponent;
                    selectedUnit.mode = 1;
                    selectedUnit.state = 1;
                    selectedUnit.cursor = 7;
                    battle.opponent.loadSprites((byte) 0, battle.opponent.tier, 131072, "s", 2, false);
                    battle.opponent.frame = -1;
                }
                
                if (screens.selected.key == 80 && battle.player == null) return;
                
                // The toggle label is refreshed to match musicMode each time options is entered.
                if (screens.selected.key == 4) {
                    Enumeration enumMenu = screens.selected.children.elements();
                    while (enumMenu.hasMoreElements()) {
                        MenuNode node = (MenuNode) enumMenu.nextElement();
                        if (node.key == 70) {
                            if (musicMode == 1) node.label = getText(45);
                            else node.label = getText(46);
                        }
                    }
                }
                
                // key becomes 0 so the toggle does not also navigate.
                if (screens.selected.key == 70) {
                    key = 0;
                    if (musicMode == 1) {
                        bgm.stopAll();
                        musicMode = 0;
                        screens.selected.label = getText(46);
                    } else {
                        musicMode = 1;
                        playMusic(1);
                        screens.selected.label = getText(45);
                    }
                }
                
                // Starts the fight and stops menu music on entering key 15.
                if (screens.selected.key == 15) {
                    dial.mode = 0;
                    battle.startBattle();
                    screens.selected.rightSoftKey = null;
                    if (musicMode == 1) bgm.stopAll();
                }
                
                // Popup and soft keys stay hidden while digits are entered; update() restores them
                // once patternMatcher is inactive.
                if (screens.selected.key == 74) {
                    if (dial.useTraits) {
                        patternMatcher.start(gameTime, Dial.digitSets[dial.index], 60000, 500);
                    } else {
                        patternMatcher.start(gameTime, Dial.altDigitSets[dial.index], 60000, 500);
                    }
                    dial.mode = 1;
                    dialMenu.popup.selecting = false;
                    dialMenu.popup.visible = false;
                    dialMenu.leftSoftKey = null;
                    dialMenu.rightSoftKey = null;
                }
                
                // Opens the roster browser (40) or the delete browser (79) on the player, or on
                // the first unit if there is no player.
                if (screens.selected.key == 40 || screens.selected.key == 79) {
                    if (screens.selected.key == 40) rosterMode = 1;
                    if (screens.selected.key == 79) rosterMode = 0;
                    
                    if (battle.player == null) {
                        if (units.size() > 0) selectedUnit = (Creature) units.elementAt(0);
                        else selectedUnit = null;
                        battle.player = selectedUnit;
                    } else {
                        selectedUnit = battle.player;
                    }
                    
                    selectedIndex = 0;
                    if (units.size() > 0) {
                        if (units.indexOf(selectedUnit) == -1) selectedIndex = 0;
                        else selectedIndex = (byte) units.indexOf(selectedUnit);
                        selectedUnit.mode = 1;
                        selectedUnit.state = 1;
                        selectedUnit.cursor = 7;
                        selectedUnit.loadSprites((byte) 0, (byte) -1, 131072, "s", 2, false);
                        selectedUnit.frame = -1;
                        if (screens.selected.key == 40) screens.selected.rightSoftKey = getText(7);
                        if (screens.selected.key == 79) screens.selected.rightSoftKey = getText(36);
                    } else {
                        selectedUnit = null;
                        battle.player = selectedUnit;
                        screens.selected.rightSoftKey = null;
                    }
                }
                
                // Prepares an unsaved unit: rolled stats are copied into bases, and parent holds a
                // snapshot. nameInput is cleared for naming. Nothing is added to units until -7 on
                // key 45.
                if (screens.selected.key == 41) {
                    if (units.size() < 5) {
                        selectedUnit = unitTemplate.copy();
                        selectedUnit.randomizeStats();
                        selectedUnit.name = getText(38);
                        selectedUnit.parent = selectedUnit.copy();
                        
                        for (byte i = 0; i < selectedUnit.stats.length; i++) {
                            selectedUnit.bases[i] = selectedUnit.stats[i];
                        }
                        
                        selectedUnit.level = 1;
                        selectedUnit.mode = 0;
                        selectedUnit.state = 0;
                        selectedUnit.selected = 0;
                        selectedUnit.cursor = 3;
                        selectedUnit.loadSprites((byte) 0, (byte) -1, 131072, "s", 2, false);
                        selectedUnit.frame = -1;
                        nameInput.clear();
                        screens.selected.rightSoftKey = getText(35);
                    } else {
                        screens.selected.rightSoftKey = null;
                    }
                }
                
                // Shop rows are enabled only when a roster exists. The first row gets type 1 and
                // the two lists type 0.
                if (screens.selected.key == 43) {
                    if (units.size() > 0) {
                        screens.selected.rightSoftKey = getText(7);
                        ((MenuNode) screens.selected.children.elementAt(0)).type = 1;
                        ((MenuNode) screens.selected.children.elementAt(1)).type = 0;
                        ((MenuNode) screens.selected.children.elementAt(2)).type = 0;
                        if (battle.player == null) battle.player = (Creature) units.firstElement();
                    } else {
                        screens.selected.rightSoftKey = null;
                        ((MenuNode) screens.selected.children.elementAt(0)).type = 2;
                        ((MenuNode) screens.selected.children.elementAt(1)).type = 2;
                        ((MenuNode) screens.selected.children.elementAt(2)).type = 2;
                    }
                }
                
                // Edits a copy that keeps a reference to the player as parent. minLevels records
                // the current levels before editing begins.
                if (screens.selected.key == 42) {
                    if (units.size() > 0) {
                        if (battle.player == null) battle.player = (Creature) units.firstElement();
                        selectedUnit = battle.player.copy();
                        selectedUnit.parent = battle.player;
                        
                        for (byte i = 0; i < selectedUnit.levels.length; i++) {
                            selectedUnit.minLevels[i] = selectedUnit.levels[i];
                        }
                        
                        selectedUnit.mode = 0;
                        selectedUnit.state = 1;
                        selectedUnit.selected = 0;
                        selectedUnit.cursor = 3;
                        selectedUnit.loadSprites((byte) 0, (byte) -1, 131072, "s", 2, false);
                        selectedUnit.frame = -1;
                        screens.selected.rightSoftKey = getText(35);
                    } else {
                        selectedUnit = null;
                        battle.player = selectedUnit;
                        screens.selected.rightSoftKey = null;
                    }
                }
                
                // -7 on the confirm node cancels the purchase and returns to the entry that opened
                // it.
                if (screens.selected.key == 69) {
                    screens.selected = confirmMenu.fallback;
                    return;
                }
                
                if (screens.selected.key == 76) {
                    screens.selected = screens.selected.parent;
                    return;
                }
                
                if (screens.selected.key == 77) {
                    screens.selected = screens.selected.parent;
                    return;
                }
                
                // returnNode remembers where to return; -6 on the text screen (85) goes back to it.
                if (screens.selected.key == 5) {
                    screens.returnNode = screens.selected;
                    screens.selected = (MenuNode) dialog.children.firstElement();
                    textScroll = 0;
                    dialog.title = getText(13);
                    message = getText(120);
                }
                
                if (screens.selected.key == 6) {
                    screens.returnNode = screens.selected;
                    screens.selected = (MenuNode) dialog.children.firstElement();
                    textScroll = 0;
                    dialog.title = getText(14);
                    message = new StringBuffer().append(MESSAGE_PREFIX).append(getText(121)).toString();
                }
            }
            
            // -6 handling: confirmations, purchases, saves, popup choices and the way back.
            if (key == -6) {
                // Commits the battle, resets the phase, and continues as -7.
                if (screens.selected.key == 76) {
                    battle.commitBattle();
                    patternMatcher.reset();
                    battle.switchPhase((byte) 0);
                    key = -7;
                }
                
                if (screens.selected.key == 77) {
                    if (musicMode == 1) bgm.stopAll();
                    exitRequested = true;
                    return;
                }
                
                // Example: with three units and index 2 selected, the unit is removed and index 1
                // becomes current. The soft key two levels up, on the key-79 entry, is set or
                // cleared to match.
                if (screens.selected.key == 81) {
                    units.removeElementAt(selectedIndex);
                    if (selectedIndex > 0) selectedIndex--;
                    if (units.size() > 0) {
                        selectedUnit = (Creature) units.elementAt(selectedIndex);
                        screens.selected.parent.parent.rightSoftKey = getText(36);
                        selectedUnit.loadSprites((byte) 0, (byte) -1, 131072, "s", 2, false);
                        selectedUnit.frame = -1;
                    } else {
                        selectedUnit = null;
                        screens.selected.parent.parent.rightSoftKey = null;
                    }
                    System.gc();
                    saveGame();
                }
                
                // Example: a pool of 10 and a cost of 4 leave 6. The dial then opens for the
                // bought entry, with popup slot 4 pointing at the practise menu (main menu
                // position 2) for the way back.
                if (screens.selected.key == 69) {
                    if (musicMode == 1) {
                        bgm.stopAll();
                        musicStarted = false;
                    }
                    dial.showAll = false;
                    patternMatcher.reset();
                    dial.lastTick = gameTime;
                    
                    // Points are deducted before the entry is marked owned. The matcher's error
                    // budget is set to the entry's digit-set length.
                    if (buyingTrait) {
                        battle.player.stats[Creature.ATTR_POINTS] -= Dial.prices[purchaseIndex];
                        battle.player.traits[purchaseIndex] = 1;
                        patternMatcher.maxErrors = (byte) Dial.digitSets[purchaseIndex].length;
                        dial.useTraits = true;
                    } else {
                        battle.player.stats[Creature.ATTR_POINTS] -= Dial.altPrices[purchaseIndex];
                        battle.player.skills[purchaseIndex] = 1;
                        patternMatcher.maxErrors = (byte) Dial.altDigitSets[purchaseIndex].length;
                        dial.useTraits = false;
                    }
                    
                    dial.masked = false;
                    dial.index = purchaseIndex;
                    saveGame();
                    screens.selected = (MenuNode) dialMenu.children.elementAt(0);
                    dialMenu.popup.nodes[4] = (MenuNode) mainMenu.children.elementAt(2);
                    return;
                }
                
                // Backing out of any options entry saves.
                if (screens.selected.parent.key == 4) saveGame();
                if (screens.selected.key == 80 && battle.player != null) battle.player = selectedUnit;
                if (screens.selected.key == 99 && mode == 0) selecting = false;
                // Mode 1 returns to main menu position 1 instead of the arena chain.
                if (screens.selected.key == 99 && mode == 1) {
                    screens.selected = (MenuNode) mainMenu.children.elementAt(1);
                    selecting = false;
                }
                
                // Leaving opponent choice shows the player again.
                if (screens.selected.key == 15) {
                    selectedUnit = battle.player;
                    selectedUnit.mode = 1;
                    selectedUnit.state = 1;
                    selectedUnit.cursor = 7;
                }
                
                // Choice popup handling
                if (screens.selected.key == 74 && dialMenu.popup.selecting) {
                    dialMenu.popup.selecting = false;
                    // Choice 0 does nothing. 1 and 2 clear and set dial.masked. 3 shows the
                    // entry's description (text 100 + index for traits, 110 + index for skills). 4
                    // leaves the dial, with its parent set to the entry in slot 4.
                    byte choice = dialMenu.popup.selected;
                    dialMenu.popup.selected = 0;
                    
                    if (choice == 0) return;
                    
                    if (choice == 1) {
                        dial.masked = false;
                        return;
                    }
                    
                    if (choice == 2) {
                        dial.masked = true;
                        return;
                    }
                    
                    if (choice == 3) {
                        if (dial.useTraits) {
                            dialog.title = Dial.labels[dial.index];
                            message = getText(100 + dial.index);
                        } else {
                            dialog.title = Dial.altLabels[dial.index];
                            message = getText(110 + dial.index);
                        }
                        screens.returnNode = screens.selected;
                        screens.selected = (MenuNode) dialog.children.firstElement();
                        return;
                    }
                    
                    if (choice == 4) {
                        screens.selected = dialMenu;
                        screens.selected.parent = dialMenu.popup.nodes[4];
                        dial.mode = 0;
                    }
                }
                
                // Stat popup handling
                if (screens.selected.key >= 100 && screens.selected.key < 110 && traitMenu.popup.selecting) {
                    traitMenu.popup.selecting = false;
                    byte choice = traitMenu.popup.selected;
                    traitMenu.popup.selected = 0;
                    
                    if (choice == 0) return;
                    
                    if (choice == 1) {
                        if (battle.player.traits[screens.selected.key - 100] == 0) {
                            dial.index = (byte) (screens.selected.key - 100);
                            dial.useTraits = true;
                            screens.returnNode = screens.selected;
                            screens.selected = (MenuNode) dialog.children.firstElement();
                            traitMenu.popup.selected = 0;
                            
                            dialog.title = Dial.labels[dial.index];
                            message = getText(100 + dial.index);
                        }
                        return;
                    }
                    
                    if (choice == 2) {
                        screens.selected = screens.selected.parent;
                        dial.mode = 0;
                        return;
                    }
                }
                
                // Skill popup handling
                if (screens.selected.key >= 110 && screens.selected.key < 120 && skillMenu.popup.selecting) {
                    skillMenu.popup.selecting = false;
                    byte choice = skillMenu.popup.selected;
                    skillMenu.popup.selected = 0;
                    
                    if (choice == 0) return;
                    
                    if (choice == 1) {
                        if (battle.player.skills[screens.selected.key - 110] == 0) {
                            dial.index = (byte) (screens.selected.key - 110);
                            dial.useTraits = false;
                            screens.returnNode = screens.selected;
                            screens.selected = (MenuNode) dialog.children.firstElement();
                            skillMenu.popup.selected = 0;
                            
                            dialog.title = Dial.altLabels[dial.index];
                            message = getText(110 + dial.index);
                        }
                        return;
                    }
                    
                    if (choice == 2) {
                        screens.selected = screens.selected.parent;
                        dial.mode = 0;
                        return;
                    }
                }

                // Music is restarted once on the way back from practise or dial entries;
                // musicStarted stops a repeat.
                if ((screens.selected.parent.key >= 120 && screens.selected.parent.key < 140 || screens.selected.parent.key == 2) && (musicMode == 1 && !musicStarted)) {
                    playMusic(1);
                }
                
                // paused freezes gameTime in update(), which stops scrolling and blinking
                // until key 75 clears it.
                if (screens.selected.key == BATTLE_SCREEN) {
                    pauseMenu.fallback = fightMenu;
                    paused = true;
                }
                
                if (screens.selected.key == 75) paused = false;
                
                if (screens.selected.key == 85) {
                    screens.selected = screens.returnNode;
                    return;
                }
            }
            
            // Pass directional inputs to selected unit if active
            if (selectedUnit != null) {
                if (key == -1) selectedUnit.handleKey((byte) -1);
                if (key == -2) selectedUnit.handleKey((byte) -2);
                if (key == -3) selectedUnit.handleKey((byte) -3);
                if (key == -4) selectedUnit.handleKey((byte) -4);
                if (key == -5) selectedUnit.handleKey((byte) -5);
                if (key == -6) selectedUnit.handleKey((byte) -6);
                if (key == -7) selectedUnit.handleKey((byte) -7);
            }
            
            // Global navigation keys
            if (key == -1) screens.handleKey((byte) -1);
            if (key == -2) screens.handleKey((byte) -2);
            if (key == -3) screens.handleKey((byte) -3);
            if (key == -4) screens.handleKey((byte) -4);
            if (key == -5) screens.handleKey((byte) -5);
            if (key == -6) screens.handleKey((byte) -6);
            if (key == -7) screens.handleKey((byte) -7);
            
        } catch (Exception e) {}
    }

    /** Map key codes to game keys */
    public int mapKey(int keyCode) {
        // On screens 45 and 46 the mapping follows the unit's state so digits can be typed into
        // the name.
        if (screens.selected.key == 45 || screens.selected.key == 46) {
            // In state 0 without naming, select starts naming as key 5, and 4 and 6 flip state.
            // While naming, select commits as -7. In state 1, digits 2, 8, 4 and 6 become
            // directions and 5 becomes select.
            if (selectedUnit != null) {
                if (selectedUnit.state == 0) {
                    if (selectedUnit.naming == 0 && keyCode == -5) keyCode = KEY_NUM5;
                    if (selectedUnit.naming == 0 && keyCode == KEY_NUM4) keyCode = -3;
                    if (selectedUnit.naming == 0 && keyCode == KEY_NUM6) keyCode = -4;
                    if (selectedUnit.naming == 1 && keyCode == -5) keyCode = -7;
                } else if (selectedUnit.state == 1) {
                    if (keyCode == KEY_NUM2) keyCode = -1;
                    if (keyCode == KEY_NUM8) keyCode = -2;
                    if (keyCode == KEY_NUM4) keyCode = -3;
                    if (keyCode == KEY_NUM6) keyCode = -4;
                    if (keyCode == KEY_NUM5) keyCode = -5;
                    if (selectedUnit.selected == 1 && keyCode == -7) keyCode = -5;
                }
            }
        } else if (!patternMatcher.active && !patternMatcher.multiMode) {
            if (keyCode == KEY_NUM2) keyCode = -1; // Up
            if (keyCode == KEY_NUM8) keyCode = -2; // Down
            if (keyCode == KEY_NUM4) keyCode = -3; // Left
            if (keyCode == KEY_NUM6) keyCode = -4; // Right
            
            // While a popup is choosing, select confirms as -6. Otherwise it acts as -7.
            if (dialMenu.popup.selecting || traitMenu.popup.selecting || skillMenu.popup.selecting) {
                if (keyCode == -5) keyCode = -6;
                if (keyCode == KEY_NUM5) keyCode = -6;
                textScroll = 0; // Reset scroll
            } else {
                if (keyCode == -5) keyCode = -7;
                if (keyCode == KEY_NUM5) keyCode = -7;
            }
        }
        return keyCode;
    }

    /** Load saved game state */
    public int loadGame() {
        // Returns -1 when byte 0 is not SAVE_MAGIC. Otherwise it returns the buffer position after
        // the last unit.
        int count;
        int player;
        // Layout shared with saveGame: byte 0 is SAVE_MAGIC, byte 1 is read into musicMode, byte 5
        // holds the unit count, byte 6 the player index, and units start at byte 20. Both methods
        // must keep the same offsets.
        saveStore.openForRead();
        // count briefly holds the magic byte before it holds the unit count.
        count = saveStore.readByte();
        if (count != SAVE_MAGIC) return -1;
        
        musicMode = saveStore.readByte();
        saveStore.position = 5;
        
        count = saveStore.readByte();
        player = saveStore.readByte();
        saveStore.position = 20;
        
        int i = 0;
        while (i < count) {
            Creature unit = new Creature(this);
            // Each unit reads its own record. The units follow each other with no gaps from byte
            // 20.
            unit.readState(saveStore);
            units.addElement(unit);
            i++;
        }
        
        // A negative index leaves battle.player unset.
        if (player >= 0) battle.player = (Creature) units.elementAt(player);
        return saveStore.position;
    }

    /** Load the texts for the device locale */
    public void loadStrings(DataInputStream stream) {
        // Reads a language table: an int count, then pairs of a UTF code and an int offset. The
        // first code that starts the device locale is chosen, or the last pair if none matches.
        // The reader then skips to that language's block, and it keeps any texts already loaded
        // that the block does not replace.
        try {
            String locale;
            if ((locale = System.getProperty("microedition.locale")) == null) {
                locale = "";
            }
            
            int langCount = stream.readInt();
            int idx = 0;
            String langCode;
            int langOffset;
            do {
                langCode = stream.readUTF();
                langOffset = stream.readInt();
            } while (++idx < langCount && !locale.startsWith(langCode));
            
            // The skip assumes each header pair takes 8 bytes (a two-byte UTF length, two ASCII
            // characters and an int) after the 4-byte count, with langOffset counted from the
            // start. Example: a match at the second of three gives idx 2, so 20 bytes are consumed
            // and the skip is langOffset minus 20.
            stream.skip(langOffset - idx * 8 - 4);
            
            int entryCount = stream.readInt();
            int maxIndex = stream.readInt();
            
            // Grows texts to hold maxIndex and copies the old entries over.
            if (maxIndex > texts.length - 1) {
                String[] old = texts;
                texts = new String[maxIndex + 1];
                System.arraycopy(old, 0, texts, 0, old.length);
            }
            
            for (int i = 0; i < entryCount; i++) {
                int textIndex = stream.readInt();
                texts[textIndex] = stream.readUTF();
            }
            return;
        } catch (Exception e) {}
    }

    /** Main game update */
    public void update() {
        // Advances one frame of logic. Startup phases 1 and 3 do their loading here. Afterwards it
        // moves the scrolling, runs the battle and the dial timeouts, and advances gameTime.
        try {
            if (loading) return;

            if (phase == 0) return;

            if (phase == 1) {
                // Phase 1 comes after paint() has cleared the screen in phase 0. Texts load before
                // anything calls getText.
                InputStream stream = getClass().getResourceAsStream("sr.ini");
                loadStrings(new DataInputStream(stream));
                try { stream.close(); } catch (Exception e) {}
                phase = 2;
                return;
            }

            if (phase == 3) {
                // Phase 3 comes after paint() has shown the loading line. It falls through into
                // the first regular frame.
                initScreens();
                phase = 4;
            }

            // Lazy load images on first menu
            if (screens.selected.key == 10 && imagesPending) {
                try {
                    this.hillsImage = Image.createImage("/are");
                    this.groundImage = Image.createImage("/grd");
                    this.skyImage = Image.createImage("/sky");
                } catch (Exception e) {
                }

                imagesPending = false;
                screens.root.title = this.getText(1);
                screens.root.leftSoftKey = this.getText(3);
                screens.root.rightSoftKey = this.getText(2);
            }

            // Parallax scrolling
            if (screens.selected.key != 10 && screens.selected.key != 78) {
                this.skyOffset = (int) (gameTime / 200L % this.skyImage.getWidth());
                this.hillOffset += 1 * this.scrollDir;
                this.groundOffset -= 1 * this.scrollDir;
                this.groundOffset %= this.groundImage.getWidth();
                if (this.scrollDir == 1) {
                    if (this.hillOffset > 0) {
                        this.scrollDir = -1;
                        this.hillOffset = 0;
                    }
                } else if (this.hillOffset < -this.hillsImage.getWidth() + 176) {
                    this.scrollDir = 1;
                    this.hillOffset = -this.hillsImage.getWidth() + 176;
                }
            }

            this.battle.updateState();
            // On the dial the entry timeout is checked each frame. Once entry ends the popup and
            // the right soft key come back.
            if (this.screens.selected.key == 74) {
                if (this.patternMatcher.active) {
                    this.patternMatcher.checkTimeout(this.gameTime);
                    if (!this.patternMatcher.active && this.dial.mode == 1) {
                        this.dial.mode = 2;
                    }
                } else {
                    this.dialMenu.popup.visible = true;
                    this.dialMenu.rightSoftKey = this.getText(23);
                }
            }

            // While paused, gameTime stops and animationStep is 0.
            if (!this.paused) {
                this.gameTime += 100;
                // Works out to 6553, about 0.1 in 16.16.
                this.animationStep = fixedDiv(toFixed(100), 65536000);
            } else {
                this.animationStep = 0;
            }
            this.paintDone = 1;
        } catch (Exception e) {
        }
    }

    /** Main game render */
    public void paint(Graphics g) {
        // Draws the current frame. phase 0 and phase 2 each draw one startup frame and advance
        // phase. Afterwards the background suited to the screen is drawn, then the screen's own
        // content, then the menu view on top.
        try {
            if (this.loading) {
                this.paintDone = 1;
                return;
            }

            g.setFont(this.font);
            g.setClip(0, 0, 176, 220);
            // Phases 1 and 3 draw nothing, since update() is loading in those frames.
            if (this.phase != 1 && this.phase != 3) {
                if (this.phase == 0) {
                    g.setColor(7905520);
                    g.fillRect(0, 0, 176, 220);
                    // Advancing to phase 1 here lets the next update() load the strings.
                    this.phase = 1;
                    this.paintDone = 1;
                    return;
                }

                if (this.phase == 2) {
                    // 16777215 is white.
                    drawShadowText(g, this.getText(75), 88, 110, Graphics.HCENTER | Graphics.BOTTOM, 16777215);
                    this.phase = 3;
                    this.paintDone = 1;
                    return;
                }

                if (this.phase == 4) {
                    g.setColor(7905520);
                    g.fillRect(0, 0, 176, 220);
                }

                // The first screen and the title screen use the box image and no scrolling
                // background. The box image is drawn only in phase 5.
                if (this.screens.selected.key == 10 || this.screens.selected.key == 78) {
                    if (this.phase == 5) {
                        g.drawImage(this.boxImage, 0, 0, 0);
                    }
                }
                else if (this.screens.selected.key == BATTLE_SCREEN) {
                    // The battle uses a still background.
                    g.drawImage(this.skyImage, 0, 0, 0);
                    g.drawImage(this.hillsImage, 0, 220 - this.groundImage.getHeight() - this.hillsImage.getHeight(), 0);
                    g.drawImage(this.groundImage, 0, 220 - this.groundImage.getHeight(), 0);
                }
                else {
                    // Two sky copies and three ground copies cover the screen wherever the offsets
                    // stand.
                    g.drawImage(this.skyImage, this.skyOffset, 0, 0);
                    g.drawImage(this.skyImage, this.skyOffset - this.skyImage.getWidth(), 0, 0);
                    g.drawImage(this.hillsImage, this.hillOffset, 220 - this.groundImage.getHeight() - this.hillsImage.getHeight(), 0);
                    g.drawImage(this.groundImage, this.groundOffset - this.groundImage.getWidth(), 220 - this.groundImage.getHeight(), 0);
                    g.drawImage(this.groundImage, this.groundOffset, 220 - this.groundImage.getHeight(), 0);
                    g.drawImage(this.groundImage, this.groundOffset + this.groundImage.getWidth(), 220 - this.groundImage.getHeight(), 0);
                }

                if (this.screens.selected.key == 99) {
                    if (this.selectedUnit == null) {
                        drawText(g, this.getText(37), 88, 110, Graphics.HCENTER | Graphics.BOTTOM, 16777215);
                    }
                    else {
                        // mode and level are forced on every frame before the panel is drawn.
                        this.selectedUnit.mode = 1;
                        this.selectedUnit.level = 1;
                        this.selectedUnit.paintPanel(g, true);
                    }
                }

                if (this.screens.selected.key == 15) {
                    this.selectedUnit.mode = 1;
                    this.selectedUnit.level = 1;
                    this.selectedUnit.paintPanel(g, false);
                }

                if (this.screens.selected.key == BATTLE_SCREEN) {
                    this.battle.paint(g);
                }

                if (this.screens.selected.key == 135 && this.selectedUnit == null) {
                    drawText(g, this.getText(37), 88, 110, Graphics.HCENTER | Graphics.BOTTOM, 16777215);
                }

                if (this.screens.selected.key == 85) {
                    drawText(g, this.message, 0, 24, Graphics.TOP | Graphics.LEFT, 16777215);
                }

                if (this.screens.selected.key == 44 || this.screens.selected.key == 80) {
                    if (this.selectedUnit == null) {
                        drawText(g, this.getText(37), 88, 110, Graphics.HCENTER | Graphics.BOTTOM, 16777215);
                    }
                    else {
                        this.selectedUnit.mode = 1;
                        this.selectedUnit.level = 0;
                        this.selectedUnit.paintPanel(g, true);
                        g.setColor(0);
                        drawShadowText(g, new StringBuffer().append(this.selectedIndex + 1).append("/").append(this.units.size()).toString(), 88, 185, Graphics.TOP | Graphics.HCENTER, 16777215);
                    }
                }

                if (this.screens.selected.key == 45) {
                    if (this.units.size() >= 5) {
                        drawText(g, this.getText(43), 88, 110, Graphics.HCENTER | Graphics.BOTTOM, 16777215);
                    }
                    else {
                        this.selectedUnit.paintPanel(g, true);
                        if (this.selectedUnit.state == 0 && this.selectedUnit.naming == 1) {
                            this.nameInput.paint(g, 5, 22);
                        }
                    }
                }

                if (this.screens.selected.key == 46) {
                    if (this.selectedUnit == null) {
                        drawText(g, this.getText(37), 88, 110, Graphics.HCENTER | Graphics.BOTTOM, 16777215);
                    }
                    else {
                        this.selectedUnit.paintPanel(g, true);
                    }
                }

                if (this.screens.selected.key == 49 && this.units.size() < 0) {
                    drawText(g, this.getText(37), 88, 110, Graphics.HCENTER | Graphics.BOTTOM, 16777215);
                }

                if (this.screens.selected.key >= 120 && this.screens.selected.key < 140 && (this.units.size() > 0 && (this.traitCount == 0 && this.skillCount == 0))) {
                    drawText(g, this.getText(29), 88, 110, Graphics.HCENTER | Graphics.BOTTOM, 16777215);
                }

                if (this.screens.selected.key == 74) {
                    this.dial.drawDial(g, false);
                }

                if (this.screens.selected.key == 10) {
                    drawText(g, this.getText(47), 88, 110, Graphics.HCENTER | Graphics.BOTTOM, 16777215);
                }

                if (this.screens.selected.key == 78) {
                    int blink = 0;
                    // 700 of every 1000 time units visible: 7 of every 10 frames at 100 per frame.
                    if (this.gameTime % 1000 < 700) {
                        blink = 1;
                    }

                    if (blink != 0) {
                        drawText(g, this.getText(26), 88, 110, Graphics.HCENTER | Graphics.BOTTOM, 16777215);
                    }
                }

                if (this.screens.selected.key == 69) {
                    drawText(g, this.getText(20), 88, 110, Graphics.HCENTER | Graphics.BOTTOM, 16777215);
                }

                if (this.screens.selected.key == 75) {
                    drawShadowText(g, this.getText(19), 88, 110, Graphics.HCENTER | Graphics.BOTTOM, 16777215);
                }

                if (this.screens.selected.key == 76) {
                    drawText(g, this.getText(20), 88, 110, Graphics.HCENTER | Graphics.BOTTOM, 16777215);
                }

                if (this.screens.selected.key == 77) {
                    drawText(g, this.getText(20), 88, 110, Graphics.HCENTER | Graphics.BOTTOM, 16777215);
                }

                if (this.screens.selected.key == 81) {
                    drawText(g, this.getText(20), 88, 110, Graphics.HCENTER | Graphics.BOTTOM, 16777215);
                }

                // The menu view is drawn except on the title screen, and except for keys 1 to 9
                // while selecting.
                if (!this.selecting || this.screens.selected.key < 1 || this.screens.selected.key > 9) {
                    if (this.screens.selected.key != 78) {
                        this.screens.paint(g);
                    }
                }

                this.paintDone = 1;
                return;
            }

            this.paintDone = 1;
        }
        catch (Exception e) {
        }
    }

    /** Play background music */
    public void playMusic(int track) {
        // Tracks: 0 title, 1 menu, 2 win, 3 lose, 4 level. Playback always stops first; with
        // musicMode not 1 nothing new starts, though musicStarted is still set.
        int trackIndex;
        // Lookup is by name in trackNames, so its order must match the order sounds were added to
        // bgm. Example: "title" is found at index 4. Title and menu are passed -1, and the others
        // LOOP_ONCE.
        Enumeration names;
        // Raised so input and painting pause while the player switches tracks.
        this.loading = true;
        this.musicStarted = true;
        this.bgm.stopAll();
        if (this.musicMode != 1) {
            this.loading = false;
            return;
        }
        else {
            if (track == 0) {
                this.bgm.enabled = true;
                trackIndex = 0;
                names = this.trackNames.elements();
                while (names.hasMoreElements() && !((String)names.nextElement()).equals("title")) {
                    ++trackIndex;
                }

                this.bgm.play(trackIndex, -1);
            }

            if (track == 1) {
                trackIndex = 0;
                names = this.trackNames.elements();
                while (names.hasMoreElements() && !((String)names.nextElement()).equals("menu")) {
                    ++trackIndex;
                }

                this.bgm.play(trackIndex, -1);
            }

            if (track == 2) {
                trackIndex = 0;
                names = this.trackNames.elements();
                while (names.hasMoreElements() && !((String)names.nextElement()).equals("win")) {
                    ++trackIndex;
                }

                this.bgm.play(trackIndex, MidiPlayer.LOOP_ONCE);
            }

            if (track == 3) {
                trackIndex = 0;
                names = this.trackNames.elements();
                while (names.hasMoreElements() && !((String)names.nextElement()).equals("lose")) {
                    ++trackIndex;
                }

                this.bgm.play(trackIndex, MidiPlayer.LOOP_ONCE);
            }

            if (track == 4) {
                trackIndex = 0;
                names = this.trackNames.elements();
                while (names.hasMoreElements() && !((String)names.nextElement()).equals("level")) {
                    ++trackIndex;
                }

                this.bgm.play(trackIndex, MidiPlayer.LOOP_ONCE);
            }

            this.loading = false;
            return;
        }
    }

    /** Main game loop (target ~10 FPS) */
    public final void run() {
        // Frame pacing. Example: a frame that took 30 ms sleeps 70 more. A frame of 100 ms or more
        // does not sleep.
        while (this.midlet.running) {
            this.frameStart = System.currentTimeMillis();
            this.paintDone = 0;
            this.update();
            this.repaint();
            this.serviceRepaints();

            // Waits for paint() to finish, but gives up after 50 ms from the frame start.
            while (this.paintDone == 0) {
                Thread.yield();
                if (System.currentTimeMillis() - this.frameStart > 50) {
                    break;
                }
            }

            try {
                this.frameTime = System.currentTimeMillis() - this.frameStart;
                if (this.frameTime < 100) {
                    Thread.sleep(100 - this.frameTime);
                }
            }
            catch (Exception e) {
            }

            if (this.exitRequested) {
                midlet.quit();
            }

        }
        // Runs once midlet.running becomes false.
        this.midlet.notifyDestroyed();
        this.midlet.destroyApp(true);
    }

    /** Save game state */
    public int saveGame() {
        // Byte 0 is the magic and byte 1 is written as 0. Byte 5 is the unit count and byte 6 the
        // player's index, or -1 when the player is not in units. The units follow from byte 20.
        // Returns the end position.
        this.saveStore.openForWrite();
        this.saveStore.writeByte(SAVE_MAGIC);
        this.saveStore.writeByte((byte) 0);
        this.saveStore.position = 5;

        this.saveStore.writeByte((byte)this.units.size());
        this.saveStore.writeByte((byte)this.units.indexOf(this.battle.player));
        this.saveStore.position = 20;

        Enumeration unitEnum = this.units.elements();
        while (unitEnum.hasMoreElements()) {
            ((Creature)unitEnum.nextElement()).writeState(this.saveStore);
        }

        this.saveStore.commit();
        return this.saveStore.position;
    }

    /** Called when app comes to foreground: resume menu music */
    protected void showNotify() {
        // Music resumes on return to the foreground, except during a battle, its pause screen or
        // its commit screen.
        if (phase > 4 && screens.selected.key != BATTLE_SCREEN && screens.selected.key != 75
                && screens.selected.key != 76 && musicMode == 1) {
            playMusic(1);
        }
    }
}
