/*
 * Models one arena creature: its stat arrays, point-buy leveling, timed effects, saved record
 * layout, and the drawing of its panel and sprite. A creature is built by create from the tier and
 * type tables, or by randomizeStats. handleKey edits it by moving a cursor and spending or
 * refunding the point pool. paintPanel then draws it, reading the same cursor, mode, state and
 * selected fields to place and color rows. loadSprites fills image arrays held by the shared
 * ArenaCanvas and sets the offset table and row that paintSprite uses to position each frame,
 * while readState and writeState must keep one field order between them.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Creature {
    /**
     * Source of the values that applyEffects copies back into indices 3 to 12 before adding
     * effects, so it must be set before that call.
     */
    Creature parent;
    /**
     * Indexed by the ATTR_ constants, and index 0 holds the type number used by create,
     * setLevelColor and the race name lookup. For a raised stat, handleKey keeps stats[i] equal to
     * bases[i] + levels[i].
     */
    int[] stats;
    int[] bases;
    byte[] levels;
    /**
     * Per-stat floor for lowering in handleKey: a level never drops below its entry here.
     */
    byte[] minLevels;
    byte[] traits;
    byte[] skills;
    /**
     * mode 0 is the stat editing panel with the point pool shown, and mode 1 only scrolls. state 1
     * enables key handling and cursor highlighting, while state 0 or 2 draws rows without a
     * highlight.
     */
    byte mode = 1;
    byte state = 1;
    String name;
    String effectText = null;
    byte kind;
    byte lossStreak;
    byte winStreak;
    int xp;
    byte level = 1;
    byte naming;
    /**
     * 1 while the cursor row is picked for raising or lowering, 0 while the cursor moves between
     * rows.
     */
    byte selected;
    /**
     * Holds TimedKey entries that applyEffects adds on top of the parent's stats.
     */
    Vector effects;
    int rank;
    int battleCount;
    /**
     * Row index into the stat arrays, shared by handleKey and paintPanel to move and draw the same
     * row.
     */
    int cursor = 1;
    int reward;

    /**
     * Animation position advanced by paintSprite and turned into a frame number with
     * game.fromFixed; loadSprites resets it to 0.
     */
    int frameIndex;
    int scale = 65536;
    int spriteRow;
    /**
     * Set by loadSprites to one of the four offset tables. paintSprite compares it by identity
     * with spriteOffsetsW to choose hero or opponent images.
     */
    byte[][] spriteOffsets;
    /**
     * A value of -1 makes paintSprite wrap frameIndex so the animation repeats; loadSprites resets
     * it to 0.
     */
    byte frame;
    byte stance;
    ArenaCanvas game;
    /**
     * Set by paintSprite when the last frame is reached or the animation wraps, and cleared by
     * loadSprites.
     */
    boolean animationDone;
    /**
     * Index into statTables and raceNames, 0 to 2; tier 1 also moves the sprite further left in
     * paintPanel.
     */
    byte tier;

    /**
     * Indices into the stat arrays. Some names share an index: SLOTS and HEALTH are both 5,
     * RESERVE and WILL are both 11, and ARMOR and RANGE are both 13, so each pair addresses the
     * same slot.
     */
    static final byte
            ATTR_NONE = 0,
            ATTR_POINTS = 1,
            ATTR_ENERGY = 2,
            ATTR_ATTACK = 3,
            ATTR_PARRY = 4,
            ATTR_SLOTS = 5,
            ATTR_HEALTH = 5,
            ATTR_MAGIC = 6,
            ATTR_LUCK = 7,
            ATTR_WEIGHT = 8,
            ATTR_CHARM = 9,
            ATTR_FOCUS = 10,
            ATTR_RESERVE = 11,
            ATTR_WILL = 11,
            ATTR_VIGOR = 12,
            ATTR_ARMOR = 13,
            ATTR_SPIRIT = 14,
            ATTR_TOUGHNESS = 15,
            ATTR_GRACE = 16,
            ATTR_BONUS = 17,
            ATTR_CAP = 18,
            ATTR_EXTRA = 19,
            ATTR_RANGE = 13;

    /**
     * Each row lists x,y pairs, one per frame, that paintSprite adds to the draw position: frame i
     * uses entries 2i and 2i+1. Rows here hold from 2 to 5 pairs, so the row chosen in loadSprites
     * needs a pair for every frame drawn. This table goes with the hero images.
     */
    static final byte[][] spriteOffsetsW = {{45, 2,
            45, 5},
            {13, 20, 9, 11, 39, 18},
            {5, 16, 21, 8, 40, 19},
            {45, 2, 42, 6},
            {45, 2, 45, 11},
            {45, 2, 40, 20},
            {45, 2, 45, 15},
            {40, 42, 17, 73},
            {66, 11, 64, 13},
            {45, 2, 53, 0},
            {52, 21, 10, 18, 39, 19},
            {41, 30, 44, 32},
            {67, 15, 75, 15},
            {34, 1, 16, 6, 38, 23, 38, 23},
            {43, 14, 43, 15},
            {21, 15, 41, 14},
            {45, 16, 40, 15},
            {45, 2, 45, 5},
            {52, 2, 52, 15},
            {57, 15, 16, 18, 37, 15, 59, 12, 46, 13},};

    /**
     * Offset table for palette 1, laid out like spriteOffsetsW, with eight rows of two pairs each.
     */
    static final byte[][] spriteOffsetsA = {{41, 23,
            43, 23},
            {59, 12, 1, 33},
            {1, 26, 12, 23},
            {41, 23, 54, 2},
            {41, 23, 46, 21},
            {41, 23, 46, 30},
            {41, 23, 47, 18},
            {34, 16, 30, 65},};

    /**
     * Offset table for palette 0, with the same layout and eight rows of two pairs.
     */
    static final byte[][] spriteOffsetsO = {{43, 19,
            46, 19},
            {72, 18, 29, 23},
            {66, 2, 26, 16},
            {43, 19, 48, 14},
            {43, 19, 57, 16},
            {43, 19, 66, 26},
            {43, 19, 49, 17},
            {65, 40, 17, 73},};

    /**
     * Offset table for palette 2, with the same layout and eight rows of two pairs.
     */
    static final byte[][] spriteOffsetsG = {{52, 9,
            47, 9},
            {40, 10, 1, 19},
            {49, 3, 1, 14},
            {52, 9, 42, 19},
            {52, 9, 39, 11},
            {52, 9, 44, 13},
            {52, 9, 40, 9},
            {54, 23, 20, 62},};
    /**
     * levelCosts[n] is the price of moving a stat from level n - 1 to n, so the 32 entries allow
     * levels up to 31. Entry 0 is never charged, because handleKey always indexes with a level of
     * at least 1.
     */
    static final int[] levelCosts = {0, 16, 35, 60, 85, 110, 140, 165, 195, 220, 250,
            280, 320, 350, 380, 410, 450, 480, 510, 550,
            580, 620, 650, 690, 720, 760, 800, 830, 870, 910,
            950, 1000};

    /**
     * Indexed [tier][type - 1]. Each row is {health, attack, parry, reward}. There are three tiers
     * of 15 types, and type is 1-based.
     */
    static final int[][][] statTables = {
            {
                    {18,8,6,20},
                    {19,8,7,21},
                    {20,9,7,24},
                    {21,9,8,28},
                    {22,10,8,34},
                    {23,10,9,41},
                    {24,11,9,49},
                    {25,11,10,59},
                    {26,12,10,70},
                    {27,12,11,83},
                    {28,13,11,97},
                    {29,13,12,113},
                    {30,14,12,130},
                    {31,14,13,148},
                    {32,15,13,168},
            },
            {

                    {27, 10, 7,30},
                    {27, 10, 8,32},
                    {30, 10, 8,36},
                    {30, 11, 8,42},
                    {30, 11, 9,50},
                    {33, 11, 9,60},
                    {33, 12, 9, 72},
                    {33, 12, 10, 86},
                    {36, 12, 10, 102},
                    {36, 13, 10, 120},
                    {36, 13, 11, 140},
                    {39, 13, 11, 162},
                    {39, 14, 11, 186},
                    {39, 14, 12, 212},
                    {42, 15, 12, 240},

            },
            {

                    {35, 12, 7, 45},
                    {40, 12, 7, 50},
                    {40, 12, 8, 60},
                    {40, 13, 8, 75},
                    {40, 13, 9, 95},
                    {45, 13, 9, 120},
                    {45, 13, 10, 150},
                    {45, 14, 10, 185},
                    {50, 14, 11, 225},
                    {60, 14, 11, 270},
                    {60, 14, 12, 320},
                    {70, 15, 12, 375},
                    {80, 15, 13, 435},
                    {90, 15, 13, 500},
                    {100, 16, 14, 600},

            }
    };

    /**
     * Indexed [tier][type - 1] like statTables, with three tiers of 15 names. paintPanel shows the
     * entry for stats[0] on screen key 15.
     */
    static final String[][] raceNames = {{"Airakh", "Burchai", "Buiruzz", "Ghairazz", "Girkush", "Gurshai", "Gushrogh", "Harkhash", "Khaidach", "Kurruz", "Mardugh", "Naggai", "Oigrunz", "Shardur", "Shurrak"},
            {"Achatazz", "Arssachz", "Dschossr", "Iss'izz", "He'Itsiz", "Ku'izz", "Nga'Churr", "Qiqqim", "Shashcha", "Shkank'wil", "Shrrz", "Ssirissa", "Szintiss", "Szzirrtr", "Tschak"},
            {"Akgarg", "Boldurum", "Burduk", "Demugg", "Durukar", "Flockuff", "Golmurk", "Groschar", "Grumbul", "Gummdek", "Hulderrak", "Jolmugg", "Knarzzer", "Oggarak", "Ogregg"},

    };

    /**
     * Static, so every constructor rebuilds it from game text 50 to 62. It holds one label per
     * stat index, 13 in all.
     */
    static String[] labels;

    /**
     * The stat arrays are sized 13, which matches the label count and the loops in applyEffects
     * and paintPanel.
     */
    public Creature(ArenaCanvas g) {
        stats = new int[13];
        bases = new int[13];
        levels = new byte[13];
        minLevels = new byte[13];
        // traits and skills take their lengths from the Dial label arrays. Changing those arrays
        // changes the saved record layout in readState and writeState.
        traits = new byte[Dial.labels.length];
        skills = new byte[Dial.altLabels.length];
        effects = new Vector<>();
        game = g;
        labels = new String[]{game.getText(50),
                game.getText(51),
                game.getText(52),
                game.getText(53),
                game.getText(54),
                game.getText(55),
                game.getText(56),
                game.getText(57),
                game.getText(58),
                game.getText(59),
                game.getText(60),
                game.getText(61),
                game.getText(62)};
    }

    /**
     * Applies one key code to the cursor and, in mode 0, to the point-buy edit, and always returns
     * 0. Nothing happens unless state is 1. Any exception, such as an index out of range, is
     * caught and dropped.
     */
    public byte handleKey(byte key) {
        try {
            if (state == 1) {
                if (mode == 1) {
                    // Scrolling in mode 1 happens only when the list is taller than the 137-pixel
                    // panel. With max 11, 11 * 16 = 176 > 137, but screen key 15 gives max 5, and
                    // 5 * 16 = 80, so the cursor stays put there. While scrolling, the cursor is
                    // kept between 7 and max - 1.
                    int max = 0;
                    if (game.screens.selected.key == 15)
                        max = 5;
                    else max = 11;
                    if (max * 16 > 137) {
                        if (key == -1) {
                            cursor--;
                            if (cursor < 7)
                                cursor = 7;
                        }
                        if (key == -2) {
                            cursor++;
                            if (cursor > max - 1) cursor = max - 1;
                        }
                    }
                }
                if (mode == 0) {


                    // On a row above 2, key -5 picks that row for editing and swaps the soft key
                    // texts. Pressed again, or pressed on rows 0 to 2, it goes back to moving and
                    // restores them.
                    if (key == -5) {
                        if (cursor > 2 && selected == 0) {
                            selected = 1;
                            game.screens.selected.parent.rightSoftKey = game.getText(10);
                            game.screens.selected.parent.leftSoftKey = null;

                        } else {
                            selected = 0;
                            game.screens.selected.parent.rightSoftKey = game.getText(35);
                            game.screens.selected.parent.leftSoftKey = game.getText(17);

                        }

                    }

                    if (selected == 0) {
                        // rows 6 and 7 are skipped
                        if (key == -1 && state != 0) {
                            cursor--;
                            if (cursor == 7) cursor--;
                            if (cursor == 6) cursor--;
                            if (cursor < 0) cursor = 0;
                        }
                        if (key == -2 && state != 0) {
                            cursor++;
                            if (cursor == 6) cursor++;
                            if (cursor == 7) cursor++;
                            if (cursor > 12) cursor = 12;

                        }
                    } else {
                        int stat = cursor;
                        if (key == -1 && state != 0) {
                            // Row 1 is the point pool, so the method returns without raising it.
                            if (cursor == 1) return 0;
                            // levels is a byte, and the check against levelCosts.length keeps a
                            // level at 31 or less. The new value is built on bases, not on the
                            // current stat.
                            byte level = (byte) (levels[stat] + 1);
                            if (level < levelCosts.length) {
                                // Row 1 (ATTR_POINTS) serves as the point pool: raising a stat
                                // to level n spends levelCosts[n] from it, and the raise is
                                // dropped if the pool would go negative. For example, level 0 to 1
                                // costs 16 and level 1 to 2 costs 35.
                                int pointsLeft = stats[Creature.ATTR_POINTS] - levelCosts[level];
                                if (pointsLeft >= 0) {
                                    int newStat = bases[stat] + level;
                                    if (stat == Creature.ATTR_ATTACK || stat == Creature.ATTR_PARRY) {
                                        // Attack and parry may rise only to 3 above the smaller
                                        // of will and vigor. With will 6 and vigor 9, the cap is
                                        // 9.
                                        if (newStat <= (Math.min(stats[Creature.ATTR_WILL], stats[Creature.ATTR_VIGOR])+3)) {

                                            stats[Creature.ATTR_POINTS] = pointsLeft;
                                            levels[stat] = level;
                                            stats[stat] = newStat;
                                        }
                                    } else {
                                        stats[Creature.ATTR_POINTS] = pointsLeft;
                                        levels[stat] = level;
                                        stats[stat] = newStat;
                                    }


                                }
                            }

                        } else if (key == -2 && state != 0) {
                            // Lowering refunds exactly what the last raise cost. Dropping from
                            // level 2 to 1 adds levelCosts[2] = 35 back to the pool and sets the
                            // stat to bases + 1. The level never goes below minLevels.
                            if (levels[stat] > minLevels[stat]) {
                                byte level = (byte) (levels[stat] - 1);
                                if (level >= 0) {
                                    stats[Creature.ATTR_POINTS] += (levelCosts[level + 1]);
                                    levels[stat] = level;
                                    stats[stat] = bases[stat] + level;
                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
        }


        return 0;
    }

    /**
     * Starts a type 1 creature with health 30 and small random changes to several stats. Each
     * change is Math.abs(nextInt()) % 5 - 2, a value from -2 to 2, added to what the array already
     * holds. Attack and parry become (weight + will + vigor) / 5, rounded half up: a sum of 22
     * gives (44 + 5) / 10 = 4.
     */
    public void randomizeStats() {
        //init a random base creature
        stats[0] = 1;
        stats[Creature.ATTR_POINTS] += Math.abs(game.random.nextInt()) % 5 - 2;
        // getStat derives energy from focus and charm, so the value stored here at index 2 is not
        // what getStat returns.
        stats[Creature.ATTR_ENERGY] += Math.abs(game.random.nextInt()) % 5 - 2;
        stats[Creature.ATTR_HEALTH] = 30;

        stats[Creature.ATTR_WEIGHT] += Math.abs(game.random.nextInt()) % 5 - 2;
        stats[Creature.ATTR_CHARM] += Math.abs(game.random.nextInt()) % 5 - 2;
        stats[Creature.ATTR_FOCUS] += Math.abs(game.random.nextInt()) % 5 - 2;
        stats[Creature.ATTR_WILL] += Math.abs(game.random.nextInt()) % 5 - 2;
        stats[Creature.ATTR_VIGOR] += Math.abs(game.random.nextInt()) % 5 - 2;
        stats[Creature.ATTR_ATTACK] = ((stats[Creature.ATTR_WEIGHT] + stats[Creature.ATTR_WILL] + stats[Creature.ATTR_VIGOR]) * 2 + 5) / 10;
        stats[Creature.ATTR_PARRY] = ((stats[Creature.ATTR_WEIGHT] + stats[Creature.ATTR_WILL] + stats[Creature.ATTR_VIGOR]) * 2 + 5) / 10;
    }


    /**
     * Keeps initStats as the stats array itself rather than copying it, so later changes to either
     * one are shared.
     */
    public void init(byte type, String initName, int[] initStats, byte tier) {
        stats = initStats;
        name = initName;
        kind = type;
    }

    /**
     * Rebuilds stats 3 to 12 from parent.stats and then adds each effect that still has rounds
     * left, so amounts never pile up across calls. Indices 0 to 2 are left unchanged.
     */
    public void applyEffects() {
        for (byte i = Creature.ATTR_ATTACK; i < 13; i++) {
            stats[i] = parent.stats[i];
        }
        Enumeration enumeration = effects.elements();
        while (enumeration.hasMoreElements()) {
            TimedKey effect = (TimedKey) enumeration.nextElement();
            // 0 rounds means expired and adds nothing. -1 never counts down. Any other count
            // goes down once per call.
            if (effect.rounds != 0) {
                stats[effect.stat] += effect.amount;
                if (effect.rounds != -1) effect.rounds--;
            }
        }
        // Only the first effect is removed once its rounds reach 0, and a later expired entry
        // stays in the list but adds nothing. An effect with amount 2 and 3 rounds adds 2 on three
        // calls; if it is first, it is removed at the end of the third.
        if (effects.size() > 0) {
            TimedKey first = ((TimedKey) effects.elementAt(0));
            if (first.rounds == 0) {
                effects.removeElement(first);
            }
        }
    }

    public int getStat(byte id) {
        // Energy is derived rather than stored. With focus 4 and charm 2 it is 4*9 + 2*3 = 42.
        if(id==Creature.ATTR_ENERGY){
            return stats[Creature.ATTR_FOCUS]*9+stats[Creature.ATTR_CHARM]*3;
        }else
        return stats[id];
    }

    /**
     * Arrays are copied element by element, so the copy can be edited on its own. minLevels,
     * effects, parent, lossStreak, winStreak, tier and the sprite fields keep the constructor
     * defaults.
     */
    public Creature copy() {
        // The constructor sizes every array the same as this one's, so the index loops below fit.
        Creature copy = new Creature(game);
        copy.name = name;
        copy.kind = kind;
        copy.mode = mode;
        copy.state = state;
        copy.level = level;
        copy.selected = selected;
        copy.cursor = cursor;
        for (byte i = 0; i < traits.length; i++) {
            copy.traits[i] = traits[i];
        }
        for (byte i = 0; i < skills.length; i++) {
            copy.skills[i] = skills[i];
        }
        copy.xp = xp;
        copy.battleCount = battleCount;
        copy.kind = kind;
        copy.rank = rank;
        for (int i = 0; i < stats.length; i++) {
            copy.stats[i] = stats[i];
        }

        for (int i = 0; i < bases.length; i++) {
            copy.bases[i] = bases[i];
        }
        for (int i = 0; i < levels.length; i++) {
            copy.levels[i] = levels[i];
        }
        return copy;
    }


    /**
     * type must be 1 to 15 and tier 0 to 2, because the row read is statTables[tier][type - 1].
     * Weight comes from the type: type 7 gives (7 >> 1) + 10 = 13. For tier 1 and type 3, health
     * is 30, attack 10, parry 8 and reward 36.
     */
    public static Creature create(ArenaCanvas g, int type, byte tier) {
        Creature creature = new Creature(g);
        creature.stats[0] = type;
        int[] stats = statTables[tier][type - 1]; // base stats for the type at this tier
        creature.tier = tier;
        creature.stats[Creature.ATTR_HEALTH] = stats[0];
        creature.stats[Creature.ATTR_ATTACK] = stats[1];
        creature.stats[Creature.ATTR_PARRY] = stats[2];
        creature.reward = stats[3];
        creature.stats[Creature.ATTR_WEIGHT] = (creature.stats[0] >> 1) + 10;

        return creature;
    }

    /**
     * Draws a left box with the sprite and name and a right box with a scrolling list of stat
     * rows, 16 pixels each. With focus it lists every stat except 6 and 7, which is 11 rows;
     * without focus it lists only rows 0, 3, 4, 5 and 8, so statCount matches the rows drawn. Any
     * exception is caught, which leaves the frame as drawn so far.
     */
    public void paintPanel(Graphics g, boolean focus) {
        try {
            int i;
            int x, y, iw, ih;
            x = 3;
            y = 40;
            iw = 88 - (x + x);
            ih = 177 - y;
            // The layout uses x 3, width 82 and height 137. The stat box therefore starts at 88,
            // and 137 / 16 = 8 rows fit (visCount).
            int offset = x + iw + x;
            int vIndex = cursor + 1;
            int visCount = ih / 16;
            int statCount = 5;
            if (focus) statCount = 11;
            int barTop = y + 8;
            int barHeight = ih - 16;
            int thumbTop = barTop;
            // With 11 rows, the bar is 121 pixels and the thumb is 121 * 8 / 11 = 88 pixels tall.
            int thumbHeight = barHeight * visCount / statCount;
            setLevelColor(g);
            g.fillRect(x, y, iw, ih);
            g.setColor(0xfafad7);
            g.fillRect(x + 2, y + 2, iw - 4, ih - 4);

            g.fillRect(offset, y, iw, ih);


            g.setColor(0x0);
            g.drawRect(x, y, iw, ih);
            g.drawRect(offset, y, iw, ih);
            if (tier == 1)
                paintSprite(g, -37, 65, 0, game.animationStep);
            else paintSprite(g, -30, 65, 0, game.animationStep);
            if (name != null) if (naming == 0) {
                if (state == 1) game.drawShadowText(g, name, x + 2, 22, Graphics.TOP | Graphics.LEFT, 0xffffff);
                if (state == 0) game.drawShadowText(g, name, x + 2, 22, Graphics.TOP | Graphics.LEFT, 0x78a0f0);
            }
            if (game.screens.selected.key == 15)
                game.drawShadowText(g, raceNames[tier][stats[0] - 1], x + 2, 22, Graphics.TOP | Graphics.LEFT, 0xffffff);
            if (mode == 0) {
                game.drawShadowText(g, labels[Creature.ATTR_POINTS] + ": " + stats[Creature.ATTR_POINTS], offset + 2, 22, Graphics.TOP | Graphics.LEFT, 0xffffff);
            }
            // Rows 6 and 7 are not drawn with focus, so a cursor past them sits two places higher
            // in the list than its index.
            if (mode == 0 && focus) {
                if (cursor > 7) vIndex -= 2;
            }
            // Shifts the list up so the cursor row stays inside the box. In mode 0 with focus,
            // cursor 10 gives vIndex 9, so y starts 16 * (9 - 8) = 16 pixels higher.
            if (vIndex >= visCount) y -= 16 * (vIndex - visCount);
            for (i = 0; i < 13; i++) {
                g.setColor(0x0);
                // In mode 0 with state 1, rows 0 to 2 are grey and the cursor row is blue while
                // moving or red while picked. State 0 or 2 shows no cursor.
                if (mode == 0) {
                    if (state == 1) {
                        if (i < 3) g.setColor(0xbebebe);
                        if (i == cursor) {
                            if (selected == 0) g.setColor(0x78a0f0);
                            if (selected == 1) g.setColor(0xff8080);
                        }
                    }
                    if (state == 0 || state == 2) {
                        g.setColor(0x0);
                        if (i < 3) g.setColor(0xbebebe);
                    }
                }
                if (!focus) // basic dial
                {
                    if (i != 0 && i != ATTR_ATTACK && i != ATTR_PARRY && i != ATTR_HEALTH && i != ATTR_WEIGHT)
                        continue;
                    // Only rows whose top lies between 40 and 161 are drawn as text. A row outside
                    // that range draws the scroll bar instead, with the thumb placed by how far
                    // vIndex is past visCount and pinned to the bottom when vIndex equals
                    // statCount.
                    if (y >= 40 && y <= 161) {
                        g.drawString(labels[i], offset + x, y + x, Graphics.TOP | Graphics.LEFT);
                        g.drawString(stats[i] + "", offset + 45, y + x, Graphics.TOP | Graphics.LEFT);
                    } else {// scroll box
                        g.setColor(0xffffff);
                        g.fillRect(offset + iw - 2, barTop, 4, barHeight);
                        if (vIndex <= visCount) thumbTop = barTop;
                        if (vIndex > visCount) thumbTop = barTop + barHeight * (vIndex - visCount) / statCount;
                        if (vIndex == statCount) thumbTop = barTop + barHeight - thumbHeight;
                        g.setColor(0xff8080);
                        g.fillRect(offset + iw - 2, thumbTop, 4, thumbHeight);
                        g.setColor(0x0);
                        g.drawRect(offset + iw - 2, barTop, 4, barHeight);
                    }
                    y += 16;
                }
                if (focus) if ((i != Creature.ATTR_MAGIC && i != Creature.ATTR_LUCK)) {
                    if (y >= 40 && y <= 161) {
                        g.drawString(labels[i], offset + x, y + x, Graphics.TOP | Graphics.LEFT);
                        // The focused list reads through getStat, so energy shows its derived
                        // value, while the basic list reads stats directly.
                        g.drawString(getStat((byte) i) + "", offset + 45, y + x, Graphics.TOP | Graphics.LEFT);
                    } else {// scroll box
                        g.setColor(0xffffff);
                        g.fillRect(offset + iw - 2, barTop, 4, barHeight);
                        if (vIndex <= visCount) thumbTop = barTop;
                        if (vIndex > visCount) thumbTop = barTop + barHeight * (vIndex - visCount) / statCount;
                        if (vIndex == statCount) thumbTop = barTop + barHeight - thumbHeight;
                        g.setColor(0xff8080);
                        g.fillRect(offset + iw - 2, thumbTop, 4, thumbHeight);
                        g.setColor(0x0);
                        g.drawRect(offset + iw - 2, barTop, 4, barHeight);

                    }
                    y += 16;
                }

            }
            // On screen key 15 in game mode 1, draws two arrow boxes below the panel. The one
            // matching game.lastNav (0 or 1) turns red while game.gameTime is within 250 of
            // game.lastTick.
            if (game.screens.selected.key == 15)
                if (game.mode == 1) {

                    int y1 = 182;
                    int w = 16;
                    int h = 16;
                    int x1 = 81 - w;
                    offset = 93;
                    g.setColor(0xfafad7);
                    g.fillRect(x1, y1, w, h);
                    g.fillRect(offset, y1, w, h);
                    g.setColor(0x78a0f0);
                    g.fillArc(x1 + 4 - w, y1, w + w - 4, h, 330, 60);
                    g.fillArc(offset, y1, w + w - 4, h, 150, 60);

                    if (game.lastNav == 0 && game.gameTime < game.lastTick + 250L) {
                        g.setColor(0xff8080);
                        g.fillArc(x1 + 4 - w, y1, w + w - 4, h, 330, 60);
                    }
                    if (game.lastNav == 1 && game.gameTime < game.lastTick + 250L) {
                        g.setColor(0xff8080);
                        g.fillArc(offset, y1, w + w - 4, h, 150, 60);
                    }

                    g.setColor(0xfafad7);
                    g.fillRect(x1 + w - 3, y1, 3, h);
                    g.fillRect(offset, y1, 3, h);
                    g.setColor(0x0);
                    g.drawRect(x1, y1, w, h);
                    g.drawRect(offset, y1, w, h);
                }

        } catch (Exception e) {
        }


    }

    /**
     * Advances frameIndex by game.fixedMul(step, scale), takes the frame number from it and draws
     * that image, shifted by the frame's pair in the current row. Without looping, the frame is
     * clamped to the last image, and a single image is always frame 0.
     */
    public void paintSprite(Graphics g, int x, int y, int alpha, int step) {
        try {


            int i;
            frameIndex += game.fixedMul(step, scale);
            Image[] images = null;
            // The identity test against spriteOffsetsW picks the image set the same way
            // loadSprites stored it.
            if (spriteOffsets == spriteOffsetsW) images = game.heroImages;
            else images = game.opponentImages;
            // A frame of -1 loops the animation. Otherwise the index stops at the last frame and
            // animationDone is set to mark that the end was reached.
            if (frame == -1) {
                frameIndex %= game.toFixed(images.length);
                animationDone = true;
            }
            i = game.fromFixed(frameIndex);
            if (images.length > 1) {
                if (i > images.length - 1) {
                    i = images.length - 1;
                    animationDone = true;
                }
            } else {
                i = 0;
                animationDone = true;
            }// one frame
            // A missing image or offset pair only skips the draw; the frame position has already
            // been updated.
            try {
                g.drawImage(images[i],
                        x + spriteOffsets[spriteRow][(i << 1)],
                        y + spriteOffsets[spriteRow][(i << 1) + 1], alpha);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * palette -1, 0, 1 or 2 selects the offset table and the file prefix w, o, a or g; any other
     * value keeps spriteOffsetsW with no prefix. Images load from resources named "/" + prefix +
     * file, followed by the frame number when frames > 1. For example, palette 0, file run and 3
     * frames load /orun0, /orun1 and /orun2.
     */
    public void loadSprites(byte row, byte palette, int scale, String file, int frames, boolean continuous) {
        try {

            Image[] newSprites;
            Image[] sprites;

            byte[][] spriteOffsets = spriteOffsetsW;
            if (palette == -1) {
                spriteOffsets = Creature.spriteOffsetsW;
                file = "w" + file;
            }
            if (palette == 0) {
                spriteOffsets = Creature.spriteOffsetsO;
                file = "o" + file;
            }
            if (palette == 1) {
                spriteOffsets = Creature.spriteOffsetsA;
                file = "a" + file;

            }
            if (palette == 2) {
                spriteOffsets = Creature.spriteOffsetsG;
                file = "g" + file;

            }
            // game.loading stays true while the images are being created.
            game.loading = true;
            spriteRow = row;
            this.scale = scale;
            this.spriteOffsets = spriteOffsets;
            frameIndex = 0;
            animationDone = false;
            byte j, offset = 0;
            frame = 0;
            // The images live in game.heroImages or game.opponentImages, which every creature
            // shares, so loading here replaces the frames the others draw too.
            if (spriteOffsets == Creature.spriteOffsetsW) sprites = game.heroImages;
            else sprites = game.opponentImages;
            // With continuous, the new frames are appended after the current ones, starting at the
            // old length; otherwise the set is replaced by a new array of frames slots.
            if (continuous) {
                newSprites = new Image[sprites.length + frames];
                offset = (byte) sprites.length;
                for (j = 0; j < offset; j++) newSprites[j] = sprites[j];
                sprites = newSprites;
                System.gc();
            } else sprites = new Image[frames];
            newSprites = null;
            // A failed load ends the loop and leaves the remaining slots null, and the partly
            // filled array is still installed below.
            try {
                if (frames > 1) for (int i = 0; i < frames; i++)
                    sprites[offset + i] = Image.createImage("/" + file + i);
                else
                    sprites[offset] = Image.createImage("/" + file);
            } catch (Exception ex) {
            }
            if (spriteOffsets == spriteOffsetsW) game.heroImages = sprites;
            else game.opponentImages = sprites;
            game.loading = false;
            sprites = null;
            System.gc();
        } catch (Exception e) {
        }


    }

    /**
     * Reads fields in the exact order writeState writes them: the name at width 10, the two streak
     * bytes, battleCount, one byte per trait and per skill, xp, rank, 13 ints of stats, 13 of
     * bases and 13 level bytes. kind, level, tier, minLevels, effects and reward are not part of
     * the record. It always returns 0.
     */
    public int readState(RecordStoreBuffer data) {
        name = data.readString(10);
        lossStreak = data.readByte();
        winStreak = data.readByte();
        battleCount = data.readInt();
        for (byte i = 0; i < traits.length; i++)
            traits[i] = data.readByte();
        for (byte i = 0; i < skills.length; i++)
            skills[i] = data.readByte();
        xp = data.readInt();
        rank = data.readInt();
        for (int i = 0; i < stats.length; i++)
            stats[i] = data.readInt();
        for (int i = 0; i < bases.length; i++)
            bases[i] = data.readInt();
        for (int i = 0; i < levels.length; i++)
            levels[i] = data.readByte();
        return 0;
    }

    /**
     * Any change to this order, or to an array length, must be made in readState as well, or
     * records read back shifted. It always returns 0.
     */
    public int writeState(RecordStoreBuffer data) {
        data.writePadded(name, 10);
        data.writeByte(lossStreak);
        data.writeByte(winStreak);
        data.writeInt(battleCount);
        for (byte i = 0; i < traits.length; i++)
            data.writeByte(traits[i]);
        for (byte i = 0; i < skills.length; i++)
            data.writeByte(skills[i]);
        data.writeInt(xp);
        data.writeInt(rank);
        for (int i = 0; i < stats.length; i++)
            data.writeInt(stats[i]);
        for (int i = 0; i < bases.length; i++)
            data.writeInt(bases[i]);
        for (int i = 0; i < levels.length; i++)
            data.writeByte(levels[i]);
        return 0;
    }

    /**
     * Maps stats[0], capped at 14, to a color running from green through yellow to red. A value of
     * 0 gives (0, 255, 0), 7 gives (255, 255, 0), 14 gives (255, 0, 0), and 10 gives (255, 146,
     * 0).
     */
    public void setLevelColor(Graphics g) {
        int lev = stats[0];
        if (lev > 14) lev = 14;
        int r = 0, gr = 255, b = 0;
        if (lev <= 7) {
            r = 255 * lev / 7;
            gr = 255;
        } else {
            r = 255;
            gr = 255 - 255 * (lev - 7) / 7;
        }
        g.setColor(r, gr, b);
    }
}
