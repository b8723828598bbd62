/*
 * Runs a tile-based role-playing game on a 176-pixel-wide full-screen canvas. The worker thread in
 * run loads every resource and then repaints about every 80 ms. Each paint dispatches on sceneId
 * to draw one frame of the current scene and apply that frame's key action. Scenes stack through
 * pushScene, popScene and unwindTo and cover the splash, title, field map, menus, shops, text
 * boxes, password and a gauge-driven turn battle whose per-unit numbers live in unitStats. Content
 * tables and script variables share the char array data; a bytecode interpreter (runScript with
 * callNative) drives the game and yields to the frame loop. Progress goes to a record store or a
 * base-32 password.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Frame index lists per action and per facing direction 1 to 4, handed by setAction to
     * setAnimation. Action 0 has one frame per direction, action 1 (set while a step is taken)
     * four, and action 2 the same three-frame loop for every direction.
     */
    private final int[][][] actionFrames;
    private final int[] tileTransforms;
    /**
     * Loop flag for run. It is set at the end of initGame and cleared by the exit row of the title
     * menu, after which run calls MIDletApp.quit.
     */
    private boolean running;
    /**
     * Set by keyReleased when a mapped key goes up. Paint clears pressedAction at the end of that
     * frame, so a held direction keeps the player walking frame after frame until it is released.
     */
    private boolean releasePending;
    /**
     * True when actor 1 took a step in this frame. The field scene clears it before actors move,
     * and the encounter native 25 only starts a fight when it is set.
     */
    private boolean playerMoved;
    /**
     * Set by loadRecord so that spawnActors moves actor 1 to the saved pixel position in vars[36]
     * and vars[37] once, right after a load.
     */
    private boolean hasSavedPos;
    /**
     * Battle and status table of 220 ints. Every field takes seven consecutive entries, one per
     * slot (0 to 2 party, 3 to 5 enemies, 6 scratch), so field base plus slot is the address. For
     * example 7 is hp, 14 mp, 21 attack, 49 speed, 56 status bits, 77 and 84 screen position, 112
     * gauge, 126 max hp and 154 exp.
     */
    private int[] unitStats;
    /**
     * Item ids dropped in the last won battle; only the first vars[32] entries are valid, and
     * scene 50 lists them.
     */
    private int[] lootIds;
    /**
     * Three ints per background set, picked by script variable 29 times 3: the stripe base color,
     * the color added per stripe, and the color of the floor strip.
     */
    private final int[] battleBgColors = {16384, 4104, 32784};
    /**
     * Corner art loaded from /f.png. drawCorner clips a 4x4 piece out of it, chosen by a
     * horizontal offset.
     */
    Image frameImage;
    /**
     * Like g, valid only while paint runs; paint sets it at the start and nulls it at the end.
     */
    private DirectGraphics directGraphics;
    /**
     * While set, paint draws only the loading bar and drops the key action of that frame.
     */
    private boolean showingProgress;
    /**
     * Eight effect slots of eight ints each, laid out as described at addEffect. A type of 0 marks
     * a free slot.
     */
    private int[] effects;
    /**
     * Message shown by the fallback branch of paint after run caught an exception.
     */
    String errorMessage;
    /**
     * Trigger areas of the current map, seven ints each, vars[63] entries; null when the map has
     * none.
     */
    private int[] triggers;
    /**
     * Cumulative exp needed to reach each level 2 to 99, built in initGame; entries 0 and 1 stay
     * 0.
     */
    private int[] expTable;
    private final Font font;
    /**
     * Caption of the text viewer scene 29. A null caption lets the text start at y 4 instead of
     * below a caption bar.
     */
    private String title;
    /**
     * Per sprite and frame, the tile id drawn at the actor's feet row, kept to its low 9 bits when
     * read from the resource.
     */
    short[][] spriteTiles;
    int[][] spriteTransforms;
    /**
     * Per sprite, its shape: 1 one tile, 2 a second tile above, 3 a second tile to the right.
     * spawnActors turns it into the actor's width and height.
     */
    byte[] spriteKind;
    /**
     * Per sprite and frame, the second tile drawn for kinds 2 and 3; frame 0 of it also serves as
     * the speaker portrait in dialog.
     */
    short[][] spriteOverlayTiles;
    int[][] spriteOverlayTransforms;
    /**
     * Eleven per-actor rows indexed [row][actor]: 0 behavior bits, 1 current sprite frame, 2
     * palette offset, 3 name text id, 4 talk script, 5 move queue head, 6 queued move count, 7
     * animation position, 8 visible flag, 9 layer, 10 current action.
     */
    private int[][] actorState;
    /**
     * Engine registers shared by all scenes, for example 5 gold, 11 acting battle slot, 57 pending
     * map number and 65 the base of the script variable window.
     */
    private int[] vars;
    /**
     * Graphics of the paint in progress, set at its start and nulled at its end, so every draw
     * helper may only run inside paint.
     */
    private Graphics g;
    /**
     * Frames left of the battle intro in scene 5; startBattle sets it to 7.
     */
    private int transitionTimer;
    /**
     * Pixel bytes of all sprite frames from /e, two 4-bit pixels per byte. frameOffset gives the
     * start of each frame, and frame 0 is never filled, so frame ids start at 1.
     */
    private byte[] frameData;
    private byte[] frameHeight;
    private int[] frameOffset;
    private byte[] frameWidth;
    /**
     * Bit 1 marks a frame drawn mirrored: drawSprite repeats it flipped to its right, doubling its
     * width on screen.
     */
    private byte[] frameFlags;
    /**
     * Scene drawn by the next paint; pushScene saves the previous value on sceneStack.
     */
    private int sceneId;
    /**
     * Sixteen saved scenes. pushScene increments stackTop before writing, so index 0 is never
     * written by it.
     */
    private int[] sceneStack;
    private int stackTop;
    /**
     * Frame counter incremented by run before each paint; its low bits drive blinking icons,
     * bobbing arrows and the behavior-6 animation.
     */
    private int tick;
    /**
     * 8x8 icons in 4444 ARGB, decoded through the map palette in loadGraphics.
     */
    private short[][] iconPixels;
    /**
     * Tile pixels, 128 bytes per 16x16 tile, placed after one blank tile so that tile id n starts
     * at n << 7.
     */
    private byte[] tileBank;
    /**
     * Action of the key currently held; unlike menuAction it survives until a release is seen.
     */
    private int pressedAction;
    private Image logo;
    /**
     * Action for this frame only, taken from pendingKey at the start of paint and reset to 0 at
     * its end.
     */
    private int menuAction;
    /**
     * The 32 password symbols in digit order: the index of a symbol is its 5-bit value.
     */
    private byte[] alphabet;
    private Random random = new Random();
    private PasswordDialog passwordDialog;
    /**
     * Cache of decoded 16x16 tiles in 64 buckets of two entries. cacheId and cacheKey hold each
     * entry's tile id and palette, and cacheUsed tells which entry of a bucket is replaced next.
     */
    private short[][] spriteCache;
    private boolean[] cacheUsed;
    private int[] cacheId;
    private int[] cacheKey;
    /**
     * Static copy of the last pressed action, written by keyPressed on the event thread and moved
     * into menuAction by the next paint, which then resets it to 0.
     */
    public static int pendingKey;
    /**
     * Set in scene 51 when the level-up unlocked a spell, so scene 52 shows a banner after the
     * points are assigned.
     */
    private boolean learnedSpell;
    /**
     * Points put into each of the five stats in scene 52, reset for every level-up.
     */
    private int[] spentPoints;
    /**
     * Current frame, 0 or 1, of the animated ground tile 128; the field scene advances it every
     * fourth frame.
     */
    int waterFrame;
    int waterTick;
    /**
     * Choices for equipment scene 7. Entry 0 stays 0 and stands for an empty slot.
     */
    private int[] itemList;
    /**
     * One pair per list type of drawMenuList: [0] selected row and [1] first visible row.
     */
    private int[][] listState;
    /**
     * Text of the banner shown in scene 41.
     */
    private String resultText;
    /**
     * Four-pixel sideways nudges set by canMove for the player when half of the way ahead is
     * blocked; thinkActor turns them into a snap move.
     */
    private int dodgeX;
    private int dodgeY;
    /**
     * Percent shown by the loading bar, 0 to 100.
     */
    private int progress;
    /**
     * Map resource files /r1 upward, loaded whole. mapIds and mapOffsets give each map's file
     * number and its byte offset inside that file.
     */
    private byte[][] mapBlobs;
    private byte[] mapIds;
    private short[] mapOffsets;
    /**
     * Snapshot of every save range followed by four interpreter registers, taken right after the
     * startup script so that a new game starts from the same state.
     */
    private char[] initialState;
    /**
     * Draw order of the actors, re-sorted by y in drawActors every frame.
     */
    private int[] actorOrder;
    /**
     * 256 colors in 4444 ARGB with alpha forced to full; a palette argument is an offset added to
     * each 4-bit pixel value.
     */
    private short[] spritePalette;
    /**
     * Map cells, mapW by mapH in row-major order, with room for 4096 cells; overTiles, the two
     * transform arrays and cellLayers share that layout.
     */
    private int[] groundTiles;
    private int[] overTiles;
    /**
     * Bit 1 of an entry marks a walkable tile id; loadTileSet fills entries 0 to 129 and initGame
     * sets 134 and 135.
     */
    private byte[] tileAttributes;
    private int mapH;
    /**
     * Layer, 1 or 2, of each cell; 0 means an actor standing there keeps its layer.
     */
    private byte[] cellLayers;
    private short[] mapPalette;
    private int[] groundTransforms;
    private int[] overTransforms;
    private int mapW;
    /**
     * Top-left pixel of the view on the map, set by updateCamera.
     */
    private int camX;
    private int camY;
    /**
     * Per-actor arrays for up to 20 actors: index 0 is the camera anchor, 1 the player, and the
     * rest come from spawnActors.
     */
    private byte[] actorSprite;
    private int actorCount;
    private byte[] actorDir;
    private short[] actorEffect;
    private byte[] actorEffectFrame;
    private int[][] actorAnim;
    private int[] actorH;
    private int[][] actorMoves;
    private int[] actorW;
    private int[] actorX;
    private int[] actorY;
    /**
     * Decoded tile images of the current map; entries 128 and 129 are the two water frames, and
     * tiles the map does not use stay null.
     */
    private short[][] mapTilePixels;
    /**
     * True while a script started by a trigger or by talking runs; checkTriggers does nothing
     * until that script returns.
     */
    private boolean triggerLock;
    /**
     * Count held of each shop row's item, shown in the buy list and used to cap purchases at 99.
     */
    private int[] shopOwned;
    /**
     * Prefix of the error message built in run.
     */
    String gameName;
    private final int[] colorTable;
    /**
     * Line layout built by layoutText: lineStarts and lineLengths give each line's start index and
     * length in textSrc, the array the text is read from.
     */
    byte[] lineLengths;
    int[] lineStarts;
    char[] textSrc;
    /**
     * Raw tile set read from /t0, 16771 bytes; loadTileSet decodes it again for every map.
     */
    private byte[] tileSetData;
    /**
     * Index of the current four-int frame in callStack; callScript adds 4 and returnFromCall
     * subtracts 4.
     */
    private int callSp;
    private int[] callStack;
    /**
     * Bytecode of the game script from /s; opcodes are single bytes, some followed by operands.
     */
    private byte[] scriptCode;
    /**
     * Game tables and script variables as 16-bit chars, loaded from /s. Tables are reached through
     * addresses stored in script variables, and scripts read and write it directly.
     */
    private char[] data;
    /**
     * Address of the next opcode in scriptCode; runScript picks up here each time it is called.
     */
    private int scriptPc;
    /**
     * Per-map text bank: negative text ids index textOffsets, whose entry points at a length char
     * followed by the text in textBank.
     */
    private int[] textOffsets;
    /**
     * Top of the value stack; pushValue increments before writing.
     */
    private int valueSp;
    private int[] valueStack;
    private char[] textBank;
    /**
     * Local count set by opcode 41; callScript saves it in the new frame and resets it to 0.
     */
    private int localCount;

    /**
     * Builds only in-memory tables and the font; resources load later in initGame on the game
     * thread.
     */
    GameCanvas() {
        // Password symbols; no two are equal, so decoding by search gives a unique digit.
        alphabet = new byte[]{'1', 'a', '2', 's', '3', 'm', 'd', '4', 'f', 'b', '5', 'g', '6', 'h', 'y', 't', 'r', 'e',
                'w', 'q', 'j', '7', 'k', '8', 'l', '9', 'p', 'i', 'z', 'n', 'u', 'v'};
        // Indexes 0 to 68 are used by the scenes and natives.
        vars = new int[69];
        // Five list types, matching the type argument of drawMenuList.
        listState = new int[5][2];
        // DirectGraphics flips and rotations, and their sums, indexed by the high nibble of a map
        // cell attribute.
        tileTransforms = new int[]{0, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL,
                DirectGraphics.ROTATE_180, DirectGraphics.ROTATE_90,
                DirectGraphics.FLIP_VERTICAL + DirectGraphics.ROTATE_270, DirectGraphics.ROTATE_270,
                DirectGraphics.FLIP_VERTICAL + DirectGraphics.ROTATE_90};
        // Starts empty, so the error message then begins with a space.
        gameName = "";
        // Eleven rows; initGame gives each row 20 actor entries.
        actorState = new int[11][];
        actionFrames = new int[][][]{{{1}, {0}, {2}, {3}}, {{1, 6, 1, 7}, {0, 4, 0, 5}, {2, 8, 2, 9}, {3, 10, 3, 11}},
                {{0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}}};
        // Text colors picked by the digit that follows a '\b' marker in dialog text.
        colorTable = new int[]{0, -1, 16711680, 65280, 255};
        // One small proportional font measures and draws all text, so line layout and right
        // alignment use the same widths.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Dialog used for entering and showing passwords; it is given this canvas.
        passwordDialog = new PasswordDialog(this);
    }

    // enemy turn: try one of its two spells, else a plain attack on a party member
    private final void enemyAct() {
        // One roll serves both spell slots and slot 0 is tried first: with thresholds 64 and 128,
        // a roll of 100 fails slot 0 and casts slot 1.
        int roll = nextRandomByte();
        // vars[11] is the acting slot, 3 to 5 on an enemy turn, and field 0 of that slot holds the
        // enemy id.
        int enemy = unitStats[0 + vars[11]];
        for (int slot = 0; slot < 2; slot++) {
            // Enemy fields 10 and 11 pack a spell id in the low byte and its cast threshold out of
            // 256 in the high byte.
            int entry = enemyDatum(enemy, 10 + slot);
            int spell = entry & 0xff;
            if (roll < highByte(entry)) {
                int flags = getSpellStat(spell, 2);
                // Spell flag 0x1000 hits a whole side. 0x2000 aims at the caster's opponents,
                // which for an enemy means the whole party (-1) rather than all enemies (-2).
                if ((flags & 0x1000) != 0) {
                    if ((flags & 0x2000) != 0) {
                        vars[16] = -1;
                        vars[15] = -1;
                    } else {
                        vars[16] = -2;
                        vars[15] = -2;
                    }
                } else {
                    int target;
                    // A single-target spell with 0x2000 picks a random living party member;
                    // otherwise it picks an ally among the enemies.
                    if ((flags & 0x2000) != 0) {
                        target = pickPartyMember();
                    } else {
                        target = pickEnemy();
                    }
                    // vars[15] marks a single target, so scenes 25 and 26 do not take a whole
                    // side left there by an earlier spell.
                    vars[15] = target;
                    // vars[16] is the slot that scenes 25 and 26 act on in single-target mode.
                    vars[16] = target;
                }
                // The spell id stays in vars[18] for scenes 25 and 26.
                vars[18] = spell;
                // vars[7] makes drawBattle flash and vars[29] counts the frames of scene 43.
                vars[7] = 4;
                vars[29] = 4;
                // Pushed in reverse: scene 42 (a two-frame lean of the acting enemy) runs first,
                // then pops back to 43, which flashes for four frames and turns into 25.
                pushScene(43);
                vars[28] = 2;
                pushScene(42);
                return;
            }
        }
        // No spell passed its roll, so this is a plain attack on a random living party member,
        // resolved by scene 18 after the same lean.
        vars[16] = pickPartyMember();
        pushScene(18);
        vars[28] = 2;
        pushScene(42);
    }

    /**
     * Gives each living enemy its own random byte and keeps the highest, ties going to the lower
     * slot; returns a slot 3 to 5, or -1 when none stands. unitStats[10 + i] is the hp of slot 3 +
     * i.
     */
    private final int pickEnemy() {
        int best = -9999;
        int picked = -1;
        for (int i = 0; i < 3; i++) {
            int roll;
            if (unitStats[10 + i] > 0 && (roll = nextRandomByte()) > best) {
                picked = 3 + i;
                best = roll;
            }
        }
        return picked;
    }

    /**
     * Same choice among living party members 0 to partySize - 1, reading hp at unitStats[7 + i];
     * -1 when nobody stands.
     */
    private final int pickPartyMember() {
        int best = -9999;
        int picked = -1;
        for (int i = 0; i < loadVar(10); i++) {
            int roll;
            if (unitStats[7 + i] > 0 && (roll = nextRandomByte()) > best) {
                picked = i;
                best = roll;
            }
        }
        return picked;
    }

    // returns 0 for a miss, 1 for a hit, 2 when the target falls
    private int resolveAttack(int bonus, int element, int hitRate, int attacker, int target, boolean magic) {
        // Element factor is 128 plus a signed table entry, so 128 is neutral; an entry of 64 gives
        // 192 and raises both the hit chance and the damage by half.
        int elementFactor = 128 + elementBonus(element, unitStats[70 + target]);
        // Base chance scales hitRate by attacker speed over target speed: hitRate 255 with speeds
        // 20 and 10 gives 510, which hits on every roll.
        int chance = hitRate * unitStats[49 + attacker] / unitStats[49 + target];
        // Status bit 0x10000, set by battle command 3, cuts the chance to 204/256 here and halves
        // damage below.
        if ((unitStats[56 + target] & 0x10000) != 0) {
            chance = chance * 204 >> 8;
        }
        // Hit when a 0..255 roll is below chance times factor over 128; with chance 255 and a
        // neutral factor only a roll of 255 misses.
        if (nextRandomByte() < chance * elementFactor >> 7) {
            // magic uses fields 35 and 42 instead of 21 and 28; bonus adds to the attacker's value
            // before defense is subtracted.
            int attack = (magic ? unitStats[35 + attacker] : unitStats[21 + attacker]) + bonus;
            int damage = (attack - (magic ? unitStats[42 + target] : unitStats[28 + target])) * elementFactor >> 7;
            if ((unitStats[56 + target] & 0x10000) != 0) {
                damage >>= 1;
            }
            // A signed random byte shifted right by 3 gives -16..15, so damage is scaled by
            // 240/256 to 271/256; 100 damage lands between 93 and 105.
            damage = damage * (256 + ((byte) nextRandomByte() >> 3)) >> 8;
            if (damage < 0) {
                damage = 0;
            }
            // Damage number at the target drifting up 2 pixels per frame; the value is negative
            // for damage, which drawDamageNumber shows in its damage palette.
            addEffect(1, unitStats[77 + target], unitStats[84 + target], 0, -2, 6, -damage);
            unitStats[7 + target] -= damage;
            if (unitStats[7 + target] <= 0) {
                unitStats[7 + target] = 0;
                return 2;
            }
            // Any hit that leaves the target standing clears status bit 1.
            if ((unitStats[56 + target] & 1) != 0) {
                unitStats[56 + target] &= ~1;
            }
            return 1;
        }
        // A miss shows value 0, which drawDamageNumber draws as the miss sprite.
        addEffect(1, unitStats[77 + target], unitStats[84 + target], 0, -2, 6, 0);
        return 0;
    }

    /**
     * Draws one party member's 58x64 panel: name, action gauge, hp and mp bars with numbers, over
     * a background tinted by status.
     */
    private final void drawUnitPanel(int x, int y, int slot) {
        int hp = unitStats[7 + slot];
        int maxHp = unitStats[126 + slot];
        int status = unitStats[56 + slot];
        int color;
        // Bits 4 and 8 decide the tint first, then bit 2, then bit 1; a unit with none gets the
        // plain background.
        if ((status & 0xc) != 0) {
            color = 28672;
        } else if ((status & 2) != 0) {
            color = 9437439;
        } else if ((status & 1) != 0) {
            color = 8355711;
        } else {
            color = 255;
        }
        fillGradient(x + 2, y + 2, 54, 60, color, 0);
        drawBorderBox(x, y, 58, 64);
        drawTextId(x + 20, y + 4, getUnitDatum(unitStats[0 + slot], 2));
        // A member that is neither acting nor marked ready shows its charging gauge; the acting or
        // ready member shows a full one.
        if (slot != vars[11] && unitStats[119 + slot] == 0) {
            drawGauge(x + 20, y + 21, 34, unitStats[112 + slot]);
        } else {
            drawGauge(x + 20, y + 21, 34, vars[9]);
        }
        // Bar width is hp scaled to 34 pixels: 50 of 200 hp gives 8. Below one eighth of max hp
        // the bar changes color.
        drawHpBar(x + 20, y + 33, hp * 34 / maxHp, hp < maxHp >> 3 ? 16761024 : -1);
        setColor(-1);
        drawText("命", x + 3, y + 26);
        drawTextRight(x + 54, y + 26, Integer.toString(hp));
        int mp = unitStats[14 + slot];
        int maxMp = unitStats[133 + slot];
        // Same scaling for mp; a max mp of 0 would divide by zero, so unit data needs a positive
        // max mp.
        drawHpBar(x + 20, y + 51, mp * 34 / maxMp, mp < maxMp >> 3 ? 192 : 65472);
        setColor(-1);
        drawText("术", x + 3, y + 44);
        drawTextRight(x + 54, y + 44, Integer.toString(mp));
    }

    private void drawTargetCursor(int slot) {
        // Frame 6 drawn 8 pixels above the slot's stored position, in palette 0.
        drawSprite(-6, 0, unitStats[77 + slot], unitStats[84 + slot] - 8, 0, 256);
    }

    /**
     * Draws a 3-pixel-high outline and fills its middle row in proportion to value over vars[9]:
     * width 24 and half the gauge fill from x + 1 to x + 11.
     */
    private final void drawGauge(int x, int y, int width, int value) {
        setColor(-1);
        drawLine(x + 1, y, x + width - 2, y);
        drawLine(x + 1, y + 2, x + width - 2, y + 2);
        drawLine(x, y + 1, x, y + 1);
        drawLine(x + width - 1, y + 1, x + width - 1, y + 1);
        drawLine(x + 1, y + 1, x + (width - 2) * value / vars[9], y + 1);
    }

    private final void drawHpBar(int x, int y, int width, int color) {
        // A dark 34x4 track first, so the part of the bar that is lost shows as empty.
        fillRect(x, y + 1, 34, 4, 12591104);
        fillRect(x, y, width, 6, color);
    }

    /**
     * Fills unitStats for a fight: party slots from their unit data, enemy slots from three
     * formation chars starting at data[formation] (0 for an empty slot). It then places every unit
     * on screen, seeds the gauges randomly and opens the intro scene 5.
     */
    private final void startBattle(int formation) {
        int partySize = loadVar(10);
        // vars[9] collects the top speed of all combatants and becomes the gauge length once
        // scaled by 16.
        vars[9] = 1;
        // Clears every field of every slot, so unused enemy slots read as id 0 with 0 hp.
        for (int i = 0; i < unitStats.length; i++) {
            unitStats[i] = 0;
        }
        int x = 0;
        // Party panels sit side by side 59 pixels apart at y 112; the three enemy x entries
        // written here are replaced below.
        for (int i = 0; i < 3; i++) {
            unitStats[77 + i] = x;
            unitStats[84 + i] = 112;
            x += 59;
        }
        for (int i = 0; i < partySize; i++) {
            // Fills the party slot from its unit data, including equipment.
            loadPartyUnit(i, getPartyUnit(i));
            int speed;
            if ((speed = unitStats[49 + i]) > vars[9]) {
                vars[9] = speed;
            }
        }
        vars[8] = 0;
        for (int slot = 3; slot < 6; slot++) {
            char enemy;
            // A formation char of 0 leaves its slot empty and uncounted in vars[8].
            if ((enemy = data[formation + slot - 3]) != '\0') {
                vars[8]++;
                unitStats[0 + slot] = enemy;
                resetUnitStats(slot);
                unitStats[126 + slot] = enemyDatum(enemy, 3);
                unitStats[7 + slot] = unitStats[126 + slot];
                unitStats[140 + slot] = 0;
                unitStats[105 + slot] = 0;
                unitStats[63 + slot] = enemyDatum(enemy, 8);
                unitStats[70 + slot] = enemyDatum(enemy, 8);
                // Enemy field 4 packs a frame id in the low byte, stored negated as drawSprite
                // expects, and a palette block in the high byte, stored as an offset of 16 per
                // block.
                unitStats[91 + slot] = -(enemyDatum(enemy, 4) & 0xff);
                unitStats[98 + slot] = highByte(enemyDatum(enemy, 4)) << 4 & 0xff;
                int speed;
                if ((speed = unitStats[49 + slot]) > vars[9]) {
                    vars[9] = speed;
                }
            }
        }
        // Centers the enemy row: with 2 enemies the first reference x is (176 - 80 + 40) / 2 = 68,
        // and each further one is 40 pixels on.
        int enemyX = 176 - 40 * vars[8] + 8 + 32 >> 1;
        for (int slot = 3; slot < 6; slot++) {
            int frame = unitStats[91 + slot];
            // Centers each sprite on its reference x, counting twice the width when the frame is
            // mirrored, and stands its bottom on y 89. Empty slots read frame 0, whose size is 0.
            unitStats[77 + slot] = enemyX - (frameWidth[-frame] * ((frameFlags[-frame] & 1) != 0 ? 2 : 1) >> 1);
            unitStats[84 + slot] = 89 - frameHeight[-frame];
            enemyX += 40;
        }
        // A top speed of 10 gives a gauge length of 160.
        vars[9] *= 16;
        for (int i = 0; i < 6; i++) {
            // Starting gauges are random up to half the gauge length: vars[9] * roll / 512.
            unitStats[112 + i] = vars[9] * nextRandomByte() >> 9;
        }
        // Scene 5 flashes for seven frames, then turns into scene 12, which pushes the turn loop
        // 19.
        transitionTimer = 7;
        pushScene(5);
    }

    /**
     * Draws the five command icons along the top; the one at vars[62] is drawn at 320/256 size
     * with a pointer and a box holding its label.
     */
    private final void drawBattleCommands() {
        int x = 46;
        setColor(255);
        for (int i = 0; i < 5; i++) {
            int scale = 256;
            int step = 16;
            if (i == vars[62]) {
                scale = 320;
                step = 20;
                setColor(255);
                directGraphics.fillTriangle(x + 6, 22, x, 28, x + 12, 28, -16776961);
                g.fillRect(x - 2, 28, 36, 24);
                setColor(-1);
                // Command labels are text ids from the list at script variable 49, one per
                // command.
                drawTextId(x, 30, data[loadVar(49) + i]);
            }
            // Command icons are sprite frames 1 to 5 in palette 208; the chosen one takes 20
            // pixels of the row instead of 16.
            drawSprite(-(i + 1), 208, x, 2, 0, scale);
            x += step;
        }
    }

    /**
     * Draws one battle frame: the background or a white flash, living enemies with their gauges,
     * the party panels, effects and the soft key bar. It also advances the timers it reads,
     * vars[7] and each slot's shake counter, so it must run once per frame.
     */
    private final void drawBattle() {
        if (vars[7] > 0) {
            vars[7]--;
        }
        // While vars[7] counts down from 4, odd values draw a plain white screen, which makes the
        // flash.
        if ((vars[7] & 1) == 0) {
            // The map shows behind the battle in the 112-pixel top band; drawMap clips to it.
            drawMap(true, false);
            g.setClip(0, 0, 176, 176);
            int colorBase = loadVar(29) * 3;
            // Eight stripes, each 3 pixels narrower and lower than the last, with color base plus
            // i times the increment.
            for (int i = 0; i < 8; i++) {
                int inset = 40 - i * 3;
                fillQuad(inset, 176 - inset, 73 + i * 3, inset - 3, 176 - inset + 3, 76 + i * 3,
                        battleBgColors[colorBase] + battleBgColors[colorBase + 1] * i);
            }
            setColor(battleBgColors[colorBase + 2]);
            g.fillRect(16, 97, 144, 8);
            fillRect(0, 112, 176, 64, 0);
        } else {
            fillRect(0, 0, 176, 176, -1);
        }
        for (int i = 0; i < 3; i++) {
            int slot = 3 + i;
            // An enemy at 0 hp is still drawn while its shake timer runs, so the fatal hit shows
            // before it disappears.
            if (unitStats[0 + slot] != 0 && (unitStats[7 + slot] > 0 || unitStats[105 + slot] > 0)) {
                int shake = 0;
                if (unitStats[105 + slot] > 0) {
                    // The shake offset alternates +1 and -1 pixels on odd and even timer values.
                    shake = unitStats[105 + slot] & 1;
                    unitStats[105 + slot]--;
                    if (shake == 0) {
                        shake = -1;
                    }
                }
                int x = unitStats[77 + slot];
                int y = unitStats[84 + slot];
                int frame = unitStats[91 + slot];
                // The acting enemy is drawn 4 pixels lower while the lean timer vars[28] runs.
                drawSprite(frame, unitStats[98 + slot], x + shake, y + (vars[11] == slot && vars[28] > 0 ? 4 : 0), 0, 256);
                int gaugeX;
                // The gauge sits at the right end of a mirrored, double-width frame and centered
                // under a plain one.
                if ((frameFlags[-frame] & 1) != 0) {
                    gaugeX = x + (frameWidth[-frame] - 12);
                } else {
                    gaugeX = x + (frameWidth[-frame] - 24 >> 1);
                }
                if (slot != vars[11] && unitStats[119 + slot] == 0) {
                    drawGauge(gaugeX, 91, 24, unitStats[112 + slot]);
                } else {
                    drawGauge(gaugeX, 91, 24, vars[9]);
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            // Slots past the party size get an empty panel.
            if (i >= loadVar(10)) {
                drawPanel(unitStats[77 + i], 112, 58, 64, null);
            } else {
                int shake = 0;
                if (unitStats[105 + i] > 0) {
                    shake = unitStats[105 + i] & 1;
                    unitStats[105 + i]--;
                    if (shake == 0) {
                        shake = -1;
                    }
                }
                // The acting member's panel is drawn 4 pixels higher.
                drawUnitPanel(unitStats[77 + i] + shake, unitStats[84 + i] - (i == vars[11] ? 4 : 0), i);
            }
        }
        updateEffects();
        drawEffects();
        drawStatusBar();
        g.setClip(0, 0, 176, 176);
    }

    // writes battle hp and mp back to the party data
    private void storePartyHpMp() {
        for (int i = 0; i < loadVar(10); i++) {
            // A fallen member is written back with 1 hp, so the party leaves every battle
            // standing.
            if (unitStats[7 + i] <= 0) {
                unitStats[7 + i] = 1;
            }
            // Fields 0 and 1 of the unit data hold current hp and mp, which loadPartyUnit reads at
            // the next battle.
            setUnitValue(getPartyUnit(i), 0, unitStats[7 + i]);
            setUnitValue(getPartyUnit(i), 1, unitStats[14 + i]);
        }
    }

    /**
     * Restores attack, defense, magic and speed of a slot to their base values, dropping changes
     * made by applyEffect; hp, mp and status stay.
     */
    private final void resetUnitStats(int slot) {
        int id = unitStats[0 + slot];
        if (slot < 3) {
            // A party unit is rebuilt in scratch slot 6 and its five fields copied over (27 is 21
            // + 6, and so on), so the real slot keeps its hp, mp and status.
            loadPartyUnit(6, id);
            unitStats[21 + slot] = unitStats[27];
            unitStats[28 + slot] = unitStats[34];
            unitStats[35 + slot] = unitStats[41];
            unitStats[42 + slot] = unitStats[48];
            unitStats[49 + slot] = unitStats[55];
            return;
        }
        // Enemies take attack from field 5, magic from field 7 and speed from field 6; their
        // defense and magic defense are half of attack and magic.
        unitStats[21 + slot] = enemyDatum(id, 5);
        unitStats[28 + slot] = enemyDatum(id, 5) >> 1;
        unitStats[35 + slot] = enemyDatum(id, 7);
        unitStats[42 + slot] = enemyDatum(id, 7) >> 1;
        unitStats[49 + slot] = enemyDatum(id, 6);
    }

    private void selectEnemyTargets(boolean all) {
        // Single mode 3 starts the cursor on the first living enemy; all mode -2 targets every
        // enemy.
        if (!all) {
            vars[15] = 3;
            for (int i = 3; i < 6; i++) {
                if (unitStats[7 + i] > 0) {
                    vars[16] = i;
                    break;
                }
            }
        } else {
            vars[15] = -2;
            vars[16] = -2;
        }
        // Scene 8 lets the player move the cursor and confirm, then pushes the scene stored in
        // vars[13].
        pushScene(8);
    }

    private void selectPartyTargets(boolean all) {
        // All mode -1 targets every member; single mode 0 starts the cursor on member 0.
        if (all) {
            vars[16] = -1;
            vars[15] = -1;
        } else {
            vars[15] = 0;
            vars[16] = 0;
        }
        pushScene(8);
    }

    /**
     * Called by the turn loop 19 while both sides stand. It charges gauges until at least one unit
     * is ready, then gives the turn to the ready unit with the most gauge left over.
     */
    private final void advanceTurn() {
        vars[11] = -1;
        // vars[10] counts units marked ready and not yet served; gauges only charge while it is 0.
        if (vars[10] <= 0) {
            for (int i = 0; i < 6; i++) {
                if (unitStats[7 + i] > 0) {
                    // Each charge adds the unit's speed; crossing vars[9] wraps the gauge and
                    // marks the unit ready, so with gauge 160 and speed 10 a unit acts every 16
                    // charges.
                    unitStats[112 + i] += unitStats[49 + i];
                    if (unitStats[112 + i] >= vars[9]) {
                        unitStats[112 + i] -= vars[9];
                        unitStats[119 + i] = 1;
                        vars[10]++;
                    }
                }
            }
            // Nobody is ready yet; the turn loop calls again on the next frame.
            if (vars[10] <= 0) {
                return;
            }
        }
        int best = -1;
        for (int i = 0; i < 6; i++) {
            // Among ready living units the highest leftover gauge goes first, ties keeping the
            // lower slot.
            if (unitStats[119 + i] != 0 && unitStats[7 + i] > 0 && unitStats[112 + i] > best) {
                vars[11] = i;
                best = unitStats[112 + i];
            }
        }
        if (vars[11] >= 0) {
            vars[10]--;
            unitStats[119 + vars[11]] = 0;
            // A party slot opens the turn check 14 with the command cursor on the first command;
            // an enemy acts through scene 15.
            if (vars[11] < 3) {
                vars[62] = 0;
                pushScene(14);
            } else if ((unitStats[56 + vars[11]] & 3) != 0) {
                if ((unitStats[56 + vars[11]] & 2) != 0 && nextRandomByte() < 76) {
                    unitStats[56 + vars[11]] &= ~2;
                    pushScene(15);
                }
            } else {
                pushScene(15);
            }
            // damage over time from status effects
            if ((unitStats[56 + vars[11]] & 0xc) != 0) {
                int hp = unitStats[7 + vars[11]];
                int loss;
                // Bit 4: no loss this turn on 76 of 256 rolls, otherwise an eighth of current hp,
                // at least 1. Bit 8: an eighth of max hp, e.g. 25 of 200.
                if ((unitStats[56 + vars[11]] & 4) != 0) {
                    if (nextRandomByte() < 76) {
                        return;
                    }
                    loss = hp >> 3;
                    if (loss <= 0) {
                        loss = 1;
                    }
                } else {
                    loss = unitStats[126 + vars[11]] >> 3;
                }
                // Shows the loss as a damage number.
                addEffect(1, unitStats[77 + vars[11]], unitStats[84 + vars[11]], 0, -2, 6, -loss);
                int remaining = hp - loss;
                // A fatal tick pops the action scene pushed above, so the fallen unit does not
                // act, and applyHitResult removes it from the count.
                if (remaining <= 0) {
                    remaining = 0;
                    popScene();
                    vars[14] = applyHitResult(2, vars[11]);
                } else {
                    vars[14] = applyHitResult(1, vars[11]);
                }
                // Wait scene 20 shows the tick for vars[14] frames before the unit's action scene
                // runs.
                pushScene(20);
                // hp is written after applyHitResult, which only reads the ready flag.
                unitStats[7 + vars[11]] = remaining;
            }
            return;
        }
        // Units were counted ready but none of them stands, so the count resets and charging
        // resumes next frame.
        vars[10] = 0;
    }

    /**
     * Applies one effect code to a battle slot and returns 0 for nothing, 1 for a hit and 2 when
     * the slot falls, for applyHitResult. Bits 0xf00 pick the kind: 0x100 stat change, 0x200 add
     * status, 0x300 cure, 0x400 magic attack, 0x500 revive.
     */
    private int applyEffect(int slot, int effect, int amount) {
        switch (effect & 0xf00) {
            case 0x100: {
                int restoreHp = 0;
                int restore = 0;
                int statBase;
                // The low nibble picks a field: 1 hp and 2 mp are restored as a share of their
                // maximum, 3 to 7 are scaled in place.
                switch (effect & 0xf) {
                    case 1:
                        statBase = 7;
                        restoreHp = 1;
                        restore = 1;
                        break;
                    case 2:
                        statBase = 14;
                        restore = 1;
                        break;
                    case 3:
                        statBase = 21;
                        break;
                    case 4:
                        statBase = 28;
                        break;
                    case 5:
                        statBase = 35;
                        break;
                    case 6:
                        statBase = 42;
                        break;
                    case 7:
                        statBase = 49;
                        break;
                    default:
                        return 0;
                }
                if (restore != 0) {
                    int change;
                    if (restoreHp != 0) {
                        // amount is in 256ths of max hp: 128 on a max of 200 heals 100, and a
                        // negative amount hurts and can make the unit fall.
                        change = unitStats[126 + slot] * amount >> 8;
                        unitStats[7 + slot] += change;
                        if (unitStats[7 + slot] > unitStats[126 + slot]) {
                            unitStats[7 + slot] = unitStats[126 + slot];
                        } else if (unitStats[7 + slot] <= 0) {
                            unitStats[7 + slot] = 0;
                            return 2;
                        }
                    } else {
                        // mp changes the same way but never makes a unit fall; it is kept between
                        // 0 and max.
                        change = unitStats[133 + slot] * amount >> 8;
                        unitStats[14 + slot] += change;
                        if (unitStats[14 + slot] > unitStats[133 + slot]) {
                            unitStats[14 + slot] = unitStats[133 + slot];
                        } else if (unitStats[14 + slot] < 0) {
                            unitStats[14 + slot] = 0;
                        }
                    }
                    // Shows the change as a number, positive for healing.
                    addEffect(1, unitStats[77 + slot], unitStats[84 + slot], 0, -2, 6, change);
                    return 0;
                }
                // Scales the stat by amount/256 of itself: amount 64 on attack 40 adds 10. A
                // result of 0 or less becomes 1.
                unitStats[statBase + slot] += unitStats[statBase + slot] * amount >> 8;
                if (unitStats[statBase + slot] <= 0) {
                    unitStats[statBase + slot] = 1;
                }
                unitStats[56 + slot] |= 0x20000;
                return 1;
            }
            case 0x200:
                // Bits 0xf0 give the success threshold: 0x40 succeeds on rolls 0 to 79 of 0..255.
                if ((effect & 0xf0) + 15 < nextRandomByte()) {
                    return 0;
                }
                // The low nibble is OR'ed into the status bits, so several states can stack.
                unitStats[56 + slot] |= effect & 0xf;
                return 1;
            case 0x300:
                if ((effect & 0xf0) + 15 < nextRandomByte()) {
                    return 0;
                }
                // Cure 1 clears the four low status bits; any other cure restores the base stats
                // through resetUnitStats.
                if ((effect & 0xf) == 1) {
                    unitStats[56 + slot] &= ~0xf;
                } else {
                    resetUnitStats(slot);
                }
                return 0;
            case 0x400:
                // Magic attack by the acting unit with hit rate 255; the amount is negated into
                // the attack bonus.
                return resolveAttack(-(short) amount, effect & 0xf, 255, vars[11], slot, true);
            case 0x500:
                // Revive acts only on a slot at exactly 0 hp and sets hp to amount/256 of max.
                if (unitStats[7 + slot] == 0) {
                    unitStats[7 + slot] = unitStats[126 + slot] * amount >> 8;
                }
                return 0;
            default:
                return 0;
        }
    }

    // returns how many frames the battle waits after the result
    private final int applyHitResult(int result, int slot) {
        // A miss waits 4 frames; a hit and a fall start a 6-frame shake and wait 6.
        if (result == 0) {
            return 4;
        }
        if (result == 1) {
            unitStats[105 + slot] = 6;
            return 6;
        }
        if (result == 2) {
            unitStats[105 + slot] = 6;
            // A fallen unit loses any pending turn, keeping vars[10] equal to the number of ready
            // flags.
            if (unitStats[119 + slot] != 0) {
                unitStats[119 + slot] = 0;
                vars[10]--;
            }
            if (slot >= 3) {
                // vars[8] counts standing enemies; the turn loop reports a win when it reaches 0.
                vars[8]--;
            }
            return 6;
        }
        return 0;
    }

    /**
     * Builds a password in a 100-char buffer: a 4-symbol random seed, then per unit five 2-symbol
     * stats and a 6-symbol exp, then 6 symbols of gold, a 4-symbol checksum and 2 random symbols,
     * 80 symbols written. Every field is XORed with a mask derived from the seed.
     */
    private String makePassword(int gold) {
        // Gold keeps 30 bits, the width of six 5-bit symbols.
        int money = gold & 0x3fffffff;
        char[] chars = new char[100];
        int seed = random.nextInt() & 0xfffff;
        // The mask changes with each password because the seed is random; loadPassword recovers
        // the seed from the first four symbols.
        int mask = seed ^ 0xe3456;
        // Unit fields 3 to 7: max hp, max mp and the three base stats.
        byte[] fields = {3, 4, 5, 6, 7};
        encodeBase32(seed, chars, 0, 4);
        int pos = 4;
        int checksum = seed;
        for (int unit = 0; unit < 4; unit++) {
            for (int f = 0; f < fields.length; f++) {
                int value = getUnitDatum(unit, fields[f]);
                // The checksum starts at the seed and adds each stat shifted left by 5, each exp
                // and the gold; only its low 20 bits are stored.
                checksum += value << 5;
                // A stat keeps its low 10 bits in two symbols, so values up to 1023 survive.
                encodeBase32((value ^ mask) & 0x3ff, chars, pos, 2);
                pos += 2;
            }
            int exp = (getUnitDatum(unit, 9) & 0xffff) << 16 | getUnitDatum(unit, 10) & 0xffff;
            checksum += exp;
            // Shift binds tighter than XOR here, so exp is XORed with the mask shifted left by 4.
            encodeBase32(exp ^ mask << 4, chars, pos, 6);
            pos += 6;
        }
        int total = checksum + money;
        // Gold is XORed with the mask shifted left by 5.
        encodeBase32(money ^ mask << 5, chars, pos, 6);
        pos += 6;
        // Four symbols carry 20 bits of the total.
        encodeBase32((total ^ mask) & 0xfffff, chars, pos, 4);
        pos += 4;
        encodeBase32(random.nextInt(), chars, pos, 2);
        return new String(chars);
    }

    /**
     * Decodes a password written by makePassword into units 0 to 3 and gold. Stats go straight
     * into the unit data while decoding, and current hp and mp are set to their maximums. Returns
     * false when the checksum does not match; the values are already written by then.
     */
    public final boolean loadPassword(String password) {
        char[] chars = password.toCharArray();
        // Symbols are read by position, so the text must hold at least 78 symbols.
        int seed = decodeBase32(chars, 0, 4);
        int mask = seed ^ 0xe3456;
        byte[] fields = {3, 4, 5, 6, 7};
        int pos = 4;
        int checksum = seed;
        for (int unit = 0; unit < 4; unit++) {
            for (int f = 0; f < fields.length; f++) {
                int value = (decodeBase32(chars, pos, 2) ^ mask) & 0x3ff;
                checksum += value << 5;
                setUnitValue(unit, fields[f], value);
                // Fields 3 and 4 are the maximums; fields 0 and 1, current hp and mp, get the same
                // values.
                if (fields[f] == 3) {
                    setUnitValue(unit, 0, value);
                } else if (fields[f] == 4) {
                    setUnitValue(unit, 1, value);
                }
                pos += 2;
            }
            // Exp keeps 30 bits; its high and low 16 bits go to fields 9 and 10.
            int exp = (decodeBase32(chars, pos, 6) ^ mask << 4) & 0x3fffffff;
            checksum += exp;
            setUnitValue(unit, 9, 0xffff & exp >> 16);
            setUnitValue(unit, 10, exp & 0xffff);
            pos += 6;
            // Unlocks the spells that the restored exp allows.
            learnSpells(unit);
        }
        // Gold is set directly in vars[5].
        vars[5] = (decodeBase32(chars, pos, 6) ^ mask << 5) & 0x3fffffff;
        int total = checksum + vars[5];
        pos += 6;
        // Only the low 20 bits of the total are compared, matching makePassword.
        if ((decodeBase32(chars, pos, 4) ^ mask) != (total & 0xfffff)) {
            return false;
        }
        // Sets bit 0 of the first flag word, which scripts can test through native 13 with bit 0.
        data[loadVar(36)] |= 1;
        return true;
    }

    /**
     * Busy-waits for the given time, yielding the thread on each check.
     */
    private final void waitMillis(int millis) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < millis) {
            Thread.yield();
        }
    }

    /**
     * Fills the quadrilateral with top edge x0..x1 at y0 and bottom edge x2..x3 at y1 as two
     * triangles, with alpha forced to full.
     */
    private final void fillQuad(int x0, int x1, int y0, int x2, int x3, int y1, int color) {
        directGraphics.fillTriangle(x0, y0, x1, y0, x2, y1, color | 0xff000000);
        directGraphics.fillTriangle(x2, y1, x3, y1, x1, y0, color | 0xff000000);
    }

    private final void drawNumbers(int x, int y, int[] values) {
        // Right-aligned at x, one value per 20-pixel row.
        for (int i = 0; i < values.length; i++) {
            drawTextRight(x, y, Integer.toString(values[i]));
            y += 20;
        }
    }

    private final void drawTextRightId(int x, int y, int id) {
        // Null text (id 0 or an empty record) draws nothing.
        drawTextRight(x, y, getText(id));
    }

    private final void drawTextRight(int x, int y, String s) {
        if (s != null) {
            // Right alignment subtracts the string width in the shared font.
            g.drawString(s, x - font.stringWidth(s), y, 0);
        }
    }

    private final void drawLine(int x0, int y0, int x1, int y1) {
        g.drawLine(x0, y0, x1, y1);
    }

    private final void drawTextId(int x, int y, int id) {
        drawText(getText(id), x, y);
    }

    private final void drawText(String s, int x, int y) {
        if (s != null) {
            g.drawString(s, x, y, 0);
        }
    }

    private final void drawTextList(int x, int y, int offset) {
        // data[offset] holds a count followed by that many text ids, drawn 20 pixels apart.
        for (int i = 0; i < data[offset]; i++) {
            drawTextId(x, y, data[offset + i + 1]);
            y += 20;
        }
    }

    /**
     * Covers the view with black squares centered in 8-pixel cells; step 0 to 4 grows them from 0
     * to 8 pixels, so step 2 draws 4-pixel squares inset by 2.
     */
    private void drawFade(int step) {
        g.setClip(0, 0, 176, 176);
        int size = 8 * step / 4;
        int inset = 8 - size >> 1;
        for (int y = 0; y < 176; y += 8) {
            for (int x = 0; x < 176; x += 8) {
                fillRect(x + inset, y + inset, size, size, 0);
            }
        }
    }

    private void drawMainMenu() {
        // A full-screen panel with caption; the party list is drawn over its right part.
        drawTitleScreen("主菜单");
        int y = 24;
        // Six rows of text ids from the list at script variable 48, after its count char; row
        // vars[60] is highlighted.
        for (int i = 0; i < 6; i++) {
            if (i == vars[60]) {
                drawHighlight(4, y, 32);
            }
            setColor(-1);
            drawTextId(4, y, data[loadVar(48) + i + 1]);
            y += 20;
        }
    }

    /**
     * Per member, two rows 48 pixels apart: name and level, then hp over max hp and mp. When
     * selecting, the pointer marks member vars[49], or every member when vars[50] says the action
     * affects all.
     */
    private void drawPartyList(boolean selecting) {
        int y = 28;
        drawPanel(40, 24, 136, 152, null);
        for (int i = 0; i < loadVar(10); i++) {
            int rowY = y;
            drawTextId(48, rowY, getUnitDatum(getPartyUnit(i), 2));
            drawTextRight(152, rowY, "级");
            // Values come from unitStats, which native 2 refreshes from the unit data before
            // opening the menu.
            drawTextRight(172, rowY, Integer.toString(unitStats[147 + i]));
            rowY += 20;
            drawText("命", 48, rowY);
            drawTextRight(88, rowY, Integer.toString(unitStats[7 + i]));
            drawTextRight(96, rowY, "/");
            drawTextRight(120, rowY, Integer.toString(unitStats[126 + i]));
            drawTextRight(148, rowY, "术");
            drawTextRight(172, rowY, Integer.toString(unitStats[14 + i]));
            if (selecting) {
                if (vars[50] == 0) {
                    if (i == vars[49]) {
                        drawPointer(44, rowY);
                    }
                } else {
                    drawPointer(44, rowY);
                }
            }
            y += 48;
        }
    }

    // each effect slot holds: type, x, y, dx, dy, life, frame, value
    private void addEffect(int type, int x, int y, int dx, int dy, int life, int value) {
        // Takes the first free slot; with all eight busy the effect is dropped.
        for (int i = 0; i < 8; i++) {
            int base = i * 8;
            if (effects[base + 0] == 0) {
                effects[base + 0] = type;
                effects[base + 1] = x;
                effects[base + 2] = y;
                effects[base + 3] = dx;
                effects[base + 4] = dy;
                effects[base + 5] = life;
                effects[base + 6] = 0;
                effects[base + 7] = value;
                return;
            }
        }
    }

    /**
     * Starts the animation of effect table entry effect at a slot, taking type, life, offset and
     * velocity from the table. With bit 0x8000 the offsets count from the screen origin instead of
     * the slot.
     */
    private void spawnEffect(int effect, int slot) {
        int x;
        int y;
        if ((effect & 0x8000) != 0) {
            effect &= ~0x8000;
            x = 0;
            y = 0;
        } else {
            x = unitStats[77 + slot];
            y = unitStats[84 + slot];
        }
        // Field order in the table: 0 type, 1 life, 2 x offset, 3 y offset, 4 dx, 5 dy.
        addEffect(effectParam(effect, 0), x + effectParam(effect, 2), y + effectParam(effect, 3), effectParam(effect, 4),
                effectParam(effect, 5), effectParam(effect, 1), 0);
    }

    private int effectFrameCount(int type) {
        // Types 0 and 1 have no animation and report 0 and 1 frames.
        if (type <= 1) {
            return type;
        }
        // Other types read their animation record; the low byte of its first char is the frame
        // count.
        return data[data[loadVar(40) + effectParam(type, 0)]] & 0xff;
    }

    private final int effectParam(int effect, int field) {
        // Each entry is three chars holding six signed bytes, low byte first, so field 3 is the
        // high byte of the second char.
        char packed = data[loadVar(16) + effect * 3 + (field >> 1)];
        // The byte cast makes offsets and velocities signed: 0xfe reads as -2.
        return (byte) ((field & 1) != 0 ? highByte(packed) : packed & 0xff);
    }

    private void drawEffects() {
        for (int i = 0; i < 8; i++) {
            int base = i * 8;
            int type = effects[base + 0];
            if (type == 1) {
                // Type 1 draws the number stored in slot field 7.
                drawDamageNumber(effects[base + 1], effects[base + 2], effects[base + 7]);
            } else if (type != 0) {
                // Record char 0 holds the palette block in its high byte and the frame count in
                // its low byte; frame ids follow from char 1.
                char anim = data[loadVar(40) + effectParam(type, 0)];
                drawSprite(-data[anim + 1 + effects[base + 6]], highByte(data[anim]) << 4, effects[base + 1],
                        effects[base + 2], 0, 256);
            }
        }
    }

    /**
     * Moves each live effect by its velocity, loops its frame, and frees it once life drops below
     * 0, so life 6 shows for seven frames.
     */
    private void updateEffects() {
        for (int i = 0; i < 8; i++) {
            int base = i * 8;
            int type = effects[base + 0];
            if (type > 0) {
                effects[base + 1] += effects[base + 3];
                effects[base + 2] += effects[base + 4];
                int frame = effects[base + 6] + 1;
                // For type 1 the count is 1, so the frame stays 0.
                if (frame >= effectFrameCount(type)) {
                    frame = 0;
                }
                effects[base + 6] = frame;
                int life = effects[base + 5] - 1;
                if (life < 0) {
                    effects[base + 0] = 0;
                } else {
                    effects[base + 5] = life;
                }
            }
        }
    }

    private int enemyDatum(int enemy, int field) {
        // Enemies take 12 chars each from the table at script variable 14. Field 0 is the gold
        // reward, 1 the exp, 3 max hp, 4 frame and palette, 5 to 7 stats, 8 element, 9 drop, 10
        // and 11 spells.
        return data[loadVar(14) + enemy * 12 + field];
    }

    private final void fillRect(int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    private boolean testFlag(int offset, int bit) {
        // Bits are packed 16 per char: bit 37 is bit 5 of data[offset + 2].
        if ((data[offset + (bit >> 4)] & 1 << (bit & 0xf)) != 0) {
            return true;
        }
        return false;
    }

    private int elementBonus(int element, int resistance) {
        // A signed entry of a table with six columns per element, indexed by the target's
        // resistance element.
        return (byte) data[loadVar(24) + element * 6 + resistance];
    }

    /**
     * Digit value of 0 to 9 and of letters, A or a being 10; any other char falls through the
     * lowercase formula.
     */
    private final int parseDigit(int c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'Z') {
            return c - 'A' + 10;
        }
        return c - 'a' + 10;
    }

    private final int loadVar(int index) {
        // Script variables sit in a window of data starting at vars[65], which native 7 sets, so
        // the same index reaches whatever window the script chose.
        return data[vars[65] + index];
    }

    private int getItemStat(int item, int field) {
        // Items take six chars from the table at script variable 9 and read as signed 16-bit,
        // which is why callers mask the price with 0xffff. Field 0 is the name, 1 price, 2 kind
        // and effect bits, 3 amount, 4 battle animation, 5 bonus.
        return (short) data[loadVar(9) + item * 6 + field];
    }

    /**
     * The first level whose threshold exceeds exp, minus one: with the table from initGame, 0 to
     * 63 exp is level 1, 64 to 340 level 2, and from expTable[99] on it is 99.
     */
    private int expToLevel(int exp) {
        for (int level = 2; level < 100; level++) {
            if (exp < expTable[level]) {
                return level - 1;
            }
        }
        return 99;
    }

    private int getUnitDatum(int unit, int field) {
        // Units take 16 chars from the table at script variable 8, read signed. Fields: 0 hp, 1
        // mp, 2 name, 3 max hp, 4 max mp, 5 to 7 base stats, 8 classes, 9 and 10 exp high and low,
        // 11 spell list, 12 to 15 equipment.
        return (short) data[loadVar(8) + unit * 16 + field];
    }

    private int nextRandomByte() {
        // Uniform 0..255 from the low byte of the shared Random.
        return random.nextInt() & 0xff;
    }

    private int getPartyUnit(int index) {
        // The party list at script variable 11 holds unit numbers; script variable 10 is its size.
        return data[loadVar(11) + index];
    }

    private int getItemSlot(int slot) {
        // Inventory slots pack the item id in the low byte and the count in the high byte; the
        // first 0 ends the list.
        return data[loadVar(17) + slot];
    }

    /**
     * Count held of an item, or 0 when it is absent; the search stops at the first empty slot.
     */
    private int findItemCount(int item) {
        int entry;
        for (int i = 0; i < 83 && (entry = getItemSlot(i)) != 0; i++) {
            if ((entry & 0xff) == item) {
                return highByte(entry);
            }
        }
        return 0;
    }

    private int getUnitSpell(int unit, int index) {
        // Field 11 points at a spell list: a count, then entries with a spell id in the low byte
        // and the level that unlocks it in the high byte. Learned entries have that high byte
        // cleared.
        return data[getUnitDatum(unit, 11) + index + 1];
    }

    private final int highByte(int value) {
        return value >> 8 & 0xff;
    }

    /**
     * Two-tone frame with 4-pixel corner pieces from frameImage. drawCorner changes the clip, so
     * the clip is saved first and restored at the end.
     */
    private final void drawBorderBox(int x, int y, int width, int height) {
        int[] clip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        setColor(13408563);
        drawLine(x + 4, y, x + width - 4, y);
        drawLine(x + 4, y + height - 2, x + width - 4, y + height - 2);
        drawLine(x, y + 4, x, y + height - 4);
        drawLine(x + width - 2, y + 4, x + width - 2, y + height - 4);
        setColor(10053120);
        drawLine(x + 4, y + 1, x + width - 4, y + 1);
        drawLine(x + 4, y + height - 1, x + width - 4, y + height - 1);
        drawLine(x + 1, y + 4, x + 1, y + height - 4);
        drawLine(x + width - 1, y + 4, x + width - 1, y + height - 4);
        drawCorner(x, y, 0);
        drawCorner(x + width - 4, y, 4);
        drawCorner(x, y + height - 4, 12);
        drawCorner(x + width - 4, y + height - 4, 8);
        g.setColor(-1);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    private final void drawCorner(int x, int y, int offset) {
        g.setClip(x, y, 4, 4);
        // offset picks the corner piece from pieces laid side by side in the image.
        g.drawImage(frameImage, x - offset, y, 0);
    }

    // soft key labels at the bottom of the screen
    private final void drawStatusBar() {
        // The bar lies below the 176-pixel view.
        g.setClip(0, 176, 176, 28);
        fillRect(0, 176, 176, 28, 0);
        setColor(-1);
        // Script variables 2 and 3 index the label list at script variable 28 for the left and
        // right soft keys; 0 leaves that side blank.
        int left = loadVar(2);
        if (left > 0) {
            drawTextId(4, 178, data[loadVar(28) + left]);
        }
        int right = loadVar(3);
        if (right > 0) {
            drawTextId(140, 178, data[loadVar(28) + right]);
        }
    }

    private void drawPointer(int x, int y) {
        // Frame 6 turned to point sideways.
        drawSprite(-6, 0, x, y, DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.ROTATE_90, 256);
    }

    /**
     * Steps from fromColor toward toColor in 8-pixel bands. Red and green steps divide before
     * multiplying by 8, blue multiplies first; from 255 to 0 over height 60, blue drops by 34 per
     * band.
     */
    private final void fillGradient(int x, int y, int width, int height, int fromColor, int toColor) {
        int red = fromColor & 0xff0000;
        int redStep = (red - (toColor & 0xff0000)) / height * 8;
        int green = fromColor & 0xff00;
        int greenStep = (green - (toColor & 0xff00)) / height * 8;
        int blue = fromColor & 0xff;
        int blueStep = (blue - (toColor & 0xff)) * 8 / height;
        for (int row = 0; row < height; row += 8) {
            setColor(red & 0xff0000 | green & 0xff00 | blue & 0xff);
            // The last band is cut to the height that is left.
            if (row + 8 > height) {
                g.fillRect(x, y + row, width, height - row);
            } else {
                g.fillRect(x, y + row, width, 8);
            }
            green -= greenStep;
            red -= redStep;
            blue -= blueStep;
        }
    }

    private void drawPanel(int x, int y, int width, int height, String caption) {
        // Gradient inset by 2 pixels, an optional centered caption with a divider 21 pixels down,
        // then the border.
        fillGradient(x + 2, y + 2, width - 4, height - 4, 255, 0);
        if (caption != null) {
            setColor(-1);
            drawText(caption, x + (width - font.stringWidth(caption) >> 1), y + 2);
            drawDivider(x, y + 24 - 3, width);
        }
        drawBorderBox(x, y, width, height);
    }

    private void drawTitleScreen(String caption) {
        // Blacks the four 4x4 corners of the screen, then draws a full-screen panel.
        setColor(0);
        g.fillRect(0, 0, 4, 4);
        g.fillRect(0, 172, 4, 4);
        g.fillRect(172, 0, 4, 4);
        g.fillRect(172, 172, 4, 4);
        drawPanel(0, 0, 176, 176, caption);
    }

    private final void drawIcon(int icon, int x, int y, int transform) {
        // Icon ids start at 1; the low 12 bits pick the icon and 0x1000 makes it blink.
        if (icon > 0) {
            // blinking icons are hidden every other half cycle
            if ((icon & 0x1000) != 0 && (tick & 3) > 1) {
                return;
            }
            directGraphics.drawPixels(iconPixels[(icon & 0xfff) - 1], true, 0, 8, x, y, 8, 8, transform,
                    DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    private void drawDivider(int x, int y, int width) {
        setColor(13408563);
        drawLine(x, y + 1, x + width - 1, y + 1);
        setColor(10053120);
        drawLine(x, y + 2, x + width - 1, y + 2);
    }

    private void drawBanner(String text, int y) {
        // A null text draws nothing; y below 0 means the default y of 74.
        if (text == null) {
            return;
        }
        if (y < 0) {
            y = 74;
        }
        int width = font.stringWidth(text);
        // The box is centered on the text and 28 pixels tall.
        fillGradient(168 - width >> 1, y, width + 8, 28, 255, 0);
        drawBorderBox(168 - width >> 1, y, width + 8, 28);
        setColor(-1);
        drawText(text, 176 - width >> 1, y + 4);
    }

    private void drawGoldBox(int x, int y) {
        drawPanel(x, y, 104, 28, null);
        setColor(-1);
        drawText("钱", x + 4, y + 4);
        drawTextRight(x + 104 - 4, y + 4, Integer.toString(vars[5]));
    }

    /**
     * Negative values draw in palette 112 and positive in 128; 0 draws the miss sprite and no
     * digits. Digit d is frame 7 + d, so 35 draws frames 10 and 12, 6 pixels apart.
     */
    private void drawDamageNumber(int x, int y, int value) {
        int palette = 0;
        if (value < 0) {
            value = -value;
            palette = 112;
        } else if (value > 0) {
            palette = 128;
        } else {
            drawSprite(-7, 160, x, y, 0, 256);
        }
        byte[] digits = new byte[8];
        int count = 0;
        while (value != 0) {
            digits[count] = (byte) (-7 - value % 10);
            value /= 10;
            count++;
        }
        count--;
        for (; count >= 0; count--) {
            drawSprite(digits[count], palette, x, y, 0, 256);
            x += 6;
        }
    }

    /**
     * Paints the loading bar at once through repaint and serviceRepaints, then waits 10 ms, or 400
     * ms at 100 percent so the full bar stays visible.
     */
    private void showProgress(int percent) {
        showingProgress = true;
        progress = percent;
        repaint();
        serviceRepaints();
        showingProgress = false;
        if (percent == 100) {
            waitMillis(400);
            return;
        }
        waitMillis(10);
    }

    /**
     * The thumb is the visible window scaled to the track: a 148-pixel track with 20 rows and 7
     * visible from row 0 gives a 51-pixel thumb. Only the track shows when everything fits.
     */
    private final void drawScrollBar(int x, int y, int height, int total, int visible, int first) {
        fillRect(x, y, 4, height, 10526880);
        if (visible < total && first >= 0 && first < total) {
            int thumbY = y + first * height / total;
            int thumbHeight;
            // On the last page the thumb runs to the end of the track.
            if (first + visible >= total) {
                thumbHeight = (total - first) * height / total;
            } else {
                thumbHeight = height * visible / total;
            }
            fillRect(x, thumbY, 4, thumbHeight, -1);
        }
    }

    private void drawHighlight(int x, int y, int width) {
        // Saves and restores the current color, so callers keep their text color.
        int color = g.getColor();
        fillRect(x, y, width, 16, 16740864);
        drawLine(x, y + 16, x + width, y + 16);
        setColor(color);
    }

    private void drawLogo() {
        g.setClip(0, 0, 176, 208);
        fillRect(0, 0, 176, 208, 0);
        try {
            // Loaded on every call; a failed load leaves the field as it was.
            logo = Image.createImage("/logo-1.png");
        } catch (IOException e) {}
        // Centered in the 176-pixel view.
        g.drawImage(logo, 176 - logo.getWidth() >> 1, 176 - logo.getHeight() >> 1, 0);
    }

    /**
     * Direction 0 up, 1 down, 2 left, 3 right. The 7-pixel triangle bobs one pixel in its
     * direction for two of every four frames.
     */
    private final void drawArrow(int x, int y, int dir) {
        byte[][] points = {{3, 0, 0, 3, 6, 3}, {3, 6, 0, 3, 6, 3}, {0, 3, 3, 0, 3, 6}, {6, 3, 3, 0, 3, 6}};
        byte[][] offsets = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        if ((tick & 3) < 2) {
            x += offsets[dir][0];
            y += offsets[dir][1];
        }
        directGraphics.fillTriangle(x + points[dir][0], y + points[dir][1], x + points[dir][2], y + points[dir][3],
                x + points[dir][4], y + points[dir][5], -1);
    }

    private final void setSoftKeys(int left, int right) {
        // Held in script variables 2 and 3, where scripts can read and set them too.
        storeVar(2, left);
        storeVar(3, right);
    }

    // negative ids are sprite frames, positive ids are cached 16x16 tiles
    private final void drawSprite(int id, int palette, int x, int y, int transform, int scale) {
        if (id == 0) {
            return;
        }
        if (id < 0) {
            // Frames decode on every call: width times height 4-bit pixels, 0 transparent and
            // others looked up at palette plus value.
            int frame = -id;
            int width = frameWidth[frame];
            int height = frameHeight[frame];
            byte[] pixels = frameData;
            int pos = frameOffset[frame];
            byte flags = frameFlags[frame];
            short[] image = new short[width * height];
            int out = 0;
            for (int n = (width * height >> 1) - 1; n >= 0; n--) {
                byte packed = pixels[pos];
                int low = packed & 0xf;
                if (low != 0) {
                    image[out] = spritePalette[low + palette];
                }
                out++;
                int high = (packed & 0xf0) >> 4;
                if (high != 0) {
                    image[out] = spritePalette[high + palette];
                }
                out++;
                pos++;
            }
            // Nearest-neighbor scaling in 8.8 fixed point: scale 320 gives step 204, so each
            // output row moves about 0.8 source rows.
            if (scale != 256) {
                int scaledWidth = width * scale >> 8;
                int scaledHeight = height * scale >> 8;
                int step = 65536 / scale;
                int index = 0;
                short[] source = image;
                image = new short[scaledWidth * scaledHeight];
                for (int row = 0; row < scaledHeight; row++) {
                    for (int col = 0; col < scaledWidth; col++) {
                        image[index] = source[width * (row * step >> 8) + (col * step >> 8)];
                        index++;
                    }
                }
                width = scaledWidth;
                height = scaledHeight;
            }
            // mirrored frames draw their flipped half to the right
            if ((flags & 1) != 0) {
                // The copy is drawn flipped and shifted right by its width, so a mirrored frame is
                // stored as its left half only.
                directGraphics.drawPixels(image, true, 0, width, x + width, y, width, height,
                        DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            // The plain copy is skipped when it lies wholly outside the 176x176 view.
            if (x >= -width && y >= -height && x < 176 && y < 176) {
                directGraphics.drawPixels(image, true, 0, width, x, y, width, height, 0,
                        DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            return;
        }
        byte[] pixels = tileBank;
        // 128 bytes per tile in tileBank.
        int pos = id << 7;
        // The cache is created on first use.
        if (spriteCache == null) {
            spriteCache = new short[128][];
            cacheId = new int[128];
            cacheKey = new int[128];
            cacheUsed = new boolean[128];
        }
        // two cache entries per hash bucket, replaced alternately
        int slot = (id & 0x3f) << 1;
        short[] image;
        // The key is tile id plus palette, so one tile in two palettes takes both entries of its
        // bucket.
        if (cacheId[slot] == id && cacheKey[slot] == palette) {
            image = spriteCache[slot];
        } else if (cacheId[slot + 1] != id || cacheKey[slot + 1] != palette) {
            short[] fresh = new short[256];
            // On a miss cacheUsed picks the entry to fill and flips, so the bucket's two entries
            // are replaced in turn.
            if (cacheUsed[slot]) {
                cacheUsed[slot] = false;
                slot++;
            }
            cacheUsed[slot] = true;
            int out = 0;
            while (out < 256) {
                byte packed = pixels[pos];
                int low = packed & 0xf;
                if (low != 0) {
                    fresh[out] = spritePalette[low + palette];
                }
                out++;
                int high = (packed & 0xf0) >> 4;
                if (high != 0) {
                    fresh[out] = spritePalette[high + palette];
                }
                out++;
                pos++;
            }
            cacheId[slot] = id;
            cacheKey[slot] = palette;
            spriteCache[slot] = fresh;
            image = fresh;
        } else {
            image = spriteCache[slot + 1];
        }
        // Tiles are culled against the view before drawing.
        if (x >= -16 && y >= -16 && x < 176 && y < 176) {
            directGraphics.drawPixels(image, true, 0, 16, x, y, 16, 16, transform,
                    DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Reads /i: the tile size in 128-byte units, an icon count, the tile bytes after one blank
     * tile, then 32 bytes per 8x8 icon decoded through the map palette, so mapPalette must be
     * loaded first. Then reads /e: frame count minus one, total pixel bytes, and per frame its
     * width, height, flags and packed pixels.
     */
    private final void loadGraphics() throws Exception {
        InputStream in = getClass().getResourceAsStream("/i");
        int tileBytes = (in.read() & 0xff) << 7;
        int iconCount = in.read() & 0xff;
        if (tileBytes > 0) {
            tileBank = new byte[tileBytes + 128];
            for (int i = 0; i < tileBytes; i++) {
                tileBank[i + 128] = (byte) in.read();
            }
        }
        iconPixels = new short[iconCount][];
        for (int icon = 0; icon < iconCount; icon++) {
            int out = 0;
            short[] pixels = new short[64];
            for (int n = 0; n < 32; n++) {
                int packed = in.read();
                int low = packed & 0xf;
                if (low != 0) {
                    pixels[out] = mapPalette[low];
                }
                out++;
                int high = (packed & 0xf0) >> 4;
                if (high != 0) {
                    pixels[out] = mapPalette[high];
                }
                out++;
            }
            iconPixels[icon] = pixels;
        }
        in.close();
        InputStream frames = getClass().getResourceAsStream("/e");
        // The stored count is one less and index 0 stays empty, so frame ids run from 1. The count
        // is held in a byte and must stay below 128.
        byte frameCount = (byte) (frames.read() + 1);
        // Total pixel bytes of all frames, read as one little-endian short.
        frameData = new byte[readShort(frames)];
        frameOffset = new int[frameCount];
        frameWidth = new byte[frameCount];
        frameHeight = new byte[frameCount];
        frameFlags = new byte[frameCount];
        int pos = 0;
        for (int frame = 1; frame < frameCount; frame++) {
            frameOffset[frame] = pos;
            frameWidth[frame] = (byte) frames.read();
            frameHeight[frame] = (byte) frames.read();
            frameFlags[frame] = (byte) frames.read();
            for (int n = (frameWidth[frame] * frameHeight[frame] >> 1) - 1; n >= 0; n--) {
                frameData[pos] = (byte) frames.read();
                pos++;
            }
        }
        frames.close();
    }

    /**
     * Allocates the engine tables, then reads every resource in a fixed order with progress steps
     * between them, runs the startup script, and records the initial state. Palettes load before
     * loadGraphics because icons are decoded through mapPalette.
     */
    private final void initGame() throws Exception {
        showProgress(0);
        // -1 means no map load is pending.
        vars[57] = -1;
        // The gold box starts at the top of the screen.
        vars[66] = 24;
        effects = new int[64];
        sceneStack = new int[16];
        mapPalette = new short[256];
        spritePalette = new short[256];
        // 220 ints: 25 fields of seven slots, with room left over.
        unitStats = new int[220];
        showProgress(5);
        frameImage = Image.createImage("/f.png");
        groundTiles = new int[4096];
        overTiles = new int[4096];
        groundTransforms = new int[4096];
        overTransforms = new int[4096];
        cellLayers = new byte[4096];
        tileAttributes = new byte[136];
        // loadTileSet fills entries 0 to 129, so these two keep their values.
        tileAttributes[134] = 1;
        tileAttributes[135] = 0;
        showProgress(15);
        // Palette 0 goes to the map and palette 1 to the sprites.
        loadPalette(0, 0);
        loadPalette(1, 1);
        showProgress(25);
        loadGraphics();
        showProgress(50);
        InputStream in = getClass().getResourceAsStream("/r");
        // /r begins with a sprite table: a count, the start frame of each sprite, then the total,
        // so each sprite's frame count is the gap to the next start.
        int spriteCount = in.read() & 0xff;
        spriteKind = new byte[spriteCount];
        int[] starts = new int[spriteCount + 1];
        for (int i = 0; i < spriteCount; i++) {
            starts[i] = readShort(in);
        }
        short total = readShort(in);
        starts[spriteCount] = total;
        spriteOverlayTiles = new short[total][];
        spriteTiles = new short[total][];
        spriteOverlayTransforms = new int[total][];
        spriteTransforms = new int[total][];
        // The top 4 bits of each frame word pick one of these transforms; this table is not the
        // same as tileTransforms.
        int[] transforms = {0, DirectGraphics.ROTATE_270, DirectGraphics.FLIP_HORIZONTAL,
                DirectGraphics.FLIP_VERTICAL + DirectGraphics.ROTATE_270, DirectGraphics.FLIP_VERTICAL,
                DirectGraphics.ROTATE_270, DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.FLIP_VERTICAL,
                DirectGraphics.FLIP_VERTICAL + DirectGraphics.ROTATE_90};
        for (int i = 0; i < spriteCount; i++) {
            int frameCount = starts[i + 1] - starts[i];
            spriteKind[i] = (byte) in.read();
            if (frameCount > 0) {
                spriteOverlayTiles[i] = new short[frameCount];
                spriteOverlayTransforms[i] = new int[frameCount];
                spriteTiles[i] = new short[frameCount];
                spriteTransforms[i] = new int[frameCount];
                for (int f = 0; f < frameCount; f++) {
                    // Each frame is two 16-bit words, the upper tile then the base tile, each with
                    // its id in the low 9 bits.
                    int upper = readShort(in) & 0xffff;
                    spriteOverlayTiles[i][f] = (short) (upper & 0x1ff);
                    spriteOverlayTransforms[i][f] = transforms[upper >> 12];
                    int lower = readShort(in) & 0xffff;
                    spriteTiles[i][f] = (short) (lower & 0x1ff);
                    spriteTransforms[i][f] = transforms[lower >> 12];
                }
            }
        }
        // Next come the blob sizes and, per map, its blob number, one skipped byte and its offset
        // inside the blob.
        int blobCount = in.read();
        int[] blobSizes = new int[blobCount];
        for (int i = 0; i < blobCount; i++) {
            blobSizes[i] = readShort(in);
        }
        int mapCount = in.read();
        mapIds = new byte[mapCount];
        mapOffsets = new short[mapCount];
        for (int i = 0; i < mapCount; i++) {
            mapIds[i] = (byte) in.read();
            in.read();
            mapOffsets[i] = readShort(in);
        }
        in.close();
        mapBlobs = new byte[blobCount][];
        // Blob files are named /r1 upward and read with a single read call each.
        for (int i = 1; i <= blobCount; i++) {
            InputStream blob = getClass().getResourceAsStream("/r" + i);
            mapBlobs[i - 1] = new byte[blobSizes[i - 1]];
            blob.read(mapBlobs[i - 1]);
            blob.close();
        }
        InputStream tiles = getClass().getResourceAsStream("/t0");
        // The tile set is read as a fixed 16771 bytes.
        tileSetData = new byte[16771];
        tiles.read(tileSetData);
        tiles.close();
        callStack = new int[48];
        valueStack = new int[128];
        showProgress(55);
        InputStream script = getClass().getResourceAsStream("/s");
        // /s holds the bytecode length and bytes, then the data length and that many little-endian
        // 16-bit chars.
        int codeSize = readShort(script) & 0xffff;
        if (codeSize > 0) {
            scriptCode = new byte[codeSize];
            for (int i = 0; i < codeSize; i++) {
                scriptCode[i] = (byte) script.read();
            }
        }
        int dataSize = readShort(script) & 0xffff;
        if (dataSize > 0) {
            data = new char[dataSize];
            for (int i = 0; i < dataSize; i++) {
                data[i] = (char) readShort(script);
            }
        }
        script.close();
        showProgress(90);
        actorX = new int[20];
        actorY = new int[20];
        actorMoves = new int[20][];
        for (int i = 0; i < 20; i++) {
            // Four moves of four ints per actor.
            actorMoves[i] = new int[16];
        }
        for (int i = 0; i <= 10; i++) {
            actorState[i] = new int[20];
        }
        actorW = new int[20];
        actorH = new int[20];
        actorAnim = new int[20][];
        actorSprite = new byte[20];
        actorDir = new byte[20];
        actorEffect = new short[20];
        actorEffectFrame = new byte[20];
        actorOrder = new int[20];
        // Actor 0 is the camera anchor and is never drawn; spawned actors start at index 1.
        actorCount = 1;
        actorDir[0] = 1;
        actorState[8][0] = 1;
        lineStarts = new int[256];
        lineLengths = new byte[256];
        System.gc();
        // loadVar below reads relative to vars[65], which only native 7 sets, so this first
        // run is what fixes that base.
        runScript();
        // keep a copy of the initial save ranges and script state for new games
        int table = loadVar(23);
        // Save range table: a count, then start and length pairs. Save, load and reset all walk
        // this same table.
        char rangeCount = data[table];
        table++;
        int pos = table;
        int size = 0;
        for (int i = 0; i < rangeCount; i++) {
            size += data[pos + 1];
            pos += 2;
        }
        // Four extra chars hold interpreter registers after the ranges.
        initialState = new char[size + 4];
        int entry = table;
        int out = 0;
        for (int i = 0; i < rangeCount; i++) {
            int start = data[entry] & 0xffff;
            char length = data[entry + 1];
            for (int n = 0; n < length; n++) {
                initialState[out] = data[start + n];
                out++;
            }
            entry += 2;
        }
        // The registers after the startup script, so resetGameState resumes scripts at the same
        // point.
        initialState[out] = (char) callSp;
        initialState[out + 1] = (char) localCount;
        initialState[out + 2] = (char) scriptPc;
        initialState[out + 3] = (char) valueSp;
        showProgress(95);
        expTable = new int[100];
        // Each level costs (level - 1) squared times 64 plus the previous total over the level:
        // level 2 needs 64 and level 3 needs 341.
        for (int i = 2; i < expTable.length; i++) {
            expTable[i] = expTable[i - 1] + (i - 1) * (i - 1) * 64 + expTable[i - 1] / i;
        }
        showProgress(100);
        // Set last; run's frame loop only starts after every resource loaded.
        running = true;
    }

    /**
     * Writes count symbols, lowest 5 bits first; six symbols carry 30 bits.
     */
    private void encodeBase32(int value, char[] out, int pos, int count) {
        for (int i = 0; i < count; i++) {
            out[pos] = (char) alphabet[value >>> i * 5 & 0x1f];
            pos++;
        }
    }

    /**
     * Adds to an existing stack or the first empty slot, capping the stack at 99; item 0 is
     * ignored.
     */
    private void addItem(int item, int count) {
        int total = 0;
        if (item == 0) {
            return;
        }
        int slot;
        for (slot = 0; slot < 83; slot++) {
            int entry = getItemSlot(slot);
            if (entry == 0) {
                total = count;
                break;
            }
            if ((entry & 0xff) == item) {
                total = highByte(entry) + count;
                break;
            }
        }
        if (total > 99) {
            total = 99;
        }
        // The count goes to the high byte of the slot.
        setItemSlot(slot, item | total << 8);
    }

    /**
     * Returns false when the item is absent or fewer than count are held.
     */
    private boolean removeItem(int item, int count) {
        for (int slot = 0; slot < 83; slot++) {
            int entry = getItemSlot(slot);
            if (entry == 0) {
                return false;
            }
            if ((entry & 0xff) == item) {
                int have = highByte(entry);
                if (count <= have && have > 0) {
                    int left = have - count;
                    // When a stack reaches 0 the later slots move down one place, so the list
                    // keeps no gaps and the first 0 still ends it.
                    if (left <= 0) {
                        setItemSlot(slot, 0);
                        for (int i = slot; i < 82; i++) {
                            int next = getItemSlot(i + 1);
                            if ((next & 0xff) == 0) {
                                setItemSlot(i, 0);
                                return true;
                            }
                            setItemSlot(i, next);
                        }
                        return true;
                    }
                    setItemSlot(slot, item | left << 8);
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Actions: 1 up, 2 down, 3 left, 4 right, 5 left soft key (confirm), 6 right soft key (cancel
     * or talk), 7 the 5 key. Arrow codes and the digit keys 2, 8, 4 and 6 both move.
     */
    private final int keyToAction(int key) {
        switch (key) {
            case -7:
                return 6;

            case -6:
                return 5;

            case -4:
            case '6':
                return 4;

            case -3:
            case '4':
                return 3;

            case -2:
            case '8':
                return 2;

            case -1:
            case '2':
                return 1;

            case '5':
                return 7;

            default:
                return 0;
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        // Runs on the event thread and only records actions; the game thread reads them in paint.
        pressedAction = keyToAction(keyCode);
        pendingKey = pressedAction;
    }

    protected final synchronized void keyReleased(int keyCode) {
        // Any mapped key going up stops the held movement at the end of the next frame.
        if (keyToAction(keyCode) != 0) {
            releasePending = true;
        }
    }

    /**
     * Reads record 1 in the order saveRecord writes it: gold, map number, party size, player
     * position, then every save range. The saved map number goes to script variable 34 and
     * variable 32 is set to 0. Returns false on any exception, such as a missing store.
     */
    private final boolean loadRecord(int table) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("s", false);
            byte[] record = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            vars[5] = dis.readInt();
            storeVar(34, dis.readShort());
            storeVar(32, 0);
            storeVar(10, dis.readByte());
            // Makes the next spawnActors place the player at the saved position.
            hasSavedPos = true;
            vars[36] = dis.readShort();
            vars[37] = dis.readShort();
            char rangeCount = data[table];
            table++;
            for (int i = 0; i < rangeCount; i++) {
                int start = data[table] & 0xffff;
                char length = data[table + 1];
                for (int n = 0; n < length; n++) {
                    data[start + n] = (char) dis.readShort();
                }
                table += 2;
            }
            dis.close();
            bais.close();
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {}
            }
            return false;
        }
    }

    // unlocks every spell whose level requirement the unit meets
    private void learnSpells(int unit) {
        // Exp comes from fields 9 and 10; a learned entry's level byte is cleared, so it is not
        // checked again.
        int exp = getUnitDatum(unit, 9) << 16 | getUnitDatum(unit, 10) & 0xffff;
        for (int i = 0; i < data[getUnitDatum(unit, 11)]; i++) {
            int spell = getUnitSpell(unit, i);
            int level = expToLevel(exp);
            if (highByte(spell) > 0 && highByte(spell) <= level) {
                setUnitSpell(unit, i, spell & 0xff);
            }
        }
    }

    /**
     * Lists inventory items that fit an equipment slot of a party slot: items without the usable
     * bit 0x8000, of the slot's kind, and of the unit's class or of no class. It counts first to
     * size the array, then fills it with the same test from index 1.
     */
    private void buildEquipList(int slot, int equipSlot) {
        // Slot 0 takes kind 0x100, slot 1 kind 0x300, and slots 2 and 3 kind 0x500.
        int[] kinds = {0x100, 0x300, 0x500, 0x500};
        // The unitStats bases of the two class fields. Slots 2 and 3 have no class field, so only
        // class-free items qualify for them.
        int[] classFields = {161, 168, 0, 0};
        // The class values come from unitStats fields 161 and 168, filled by loadPartyUnit.
        int classMask = classFields[equipSlot];
        if (classMask != 0) {
            classMask = unitStats[classMask + slot];
        }
        int kind = kinds[equipSlot];
        int count = 1;
        for (int i = 0; i < 83; i++) {
            int stat = getItemStat(getItemSlot(i) & 0xff, 2);
            if ((stat & 0x8000) == 0 && (stat & 0xf00) == kind && ((stat & 0xf0) == classMask || (stat & 0xf0) == 0)) {
                count++;
            }
        }
        itemList = new int[count];
        int pos = 1;
        for (int i = 0; i < 83; i++) {
            int item = getItemSlot(i) & 0xff;
            int stat = getItemStat(item, 2);
            if ((stat & 0x8000) == 0 && (stat & 0xf00) == kind && ((stat & 0xf0) == classMask || (stat & 0xf0) == 0)) {
                itemList[pos] = item;
                pos++;
            }
        }
    }

    // returns the chosen row, -1 while nothing is chosen, -2 on cancel
    private final int drawMenuList(int type, int offset) {
        // Draws a list of the given type and applies this frame's action to its selection in
        // listState.
        int count = 0;
        int width = 164;
        int x = 4;
        int y = 28;
        int scrollable = 1;
        int disabled = 0;
        int[] state = listState[type];
        int selected = state[0];
        int listHeight = 148;
        int rows = 7;
        int barY = 24;
        // Each type sets its source and layout: 0 shop list (count then item ids), 1 the 83
        // inventory slots, 2 a unit's spell list, 3 a centered text menu sized to its widest
        // label, 4 the equipment choices.
        switch (type) {
            case 0:
                count = data[offset++];
                break;
            case 1:
                count = 83;
                break;
            case 2:
                offset = getUnitDatum(offset, 11);
                count = data[offset];
                offset++;
                break;
            case 3:
                width = 0;
                for (int i = 0; i < data[offset]; i++) {
                    // Width is 16 pixels per char of the label; the first char of a text record is
                    // its length.
                    int rowWidth = 16 * data[data[offset + i + 1]];
                    if (rowWidth > width) {
                        width = rowWidth;
                    }
                }
                count = data[offset++];
                if (count <= 7) {
                    rows = count;
                    scrollable = 0;
                }
                listHeight = rows * 20;
                x = 176 - width >> 1;
                y = 176 - listHeight >> 1;
                // The title menu (scene 31) sits near the bottom, below the logo.
                if (sceneId == 31) {
                    y = 168 - listHeight;
                }
                drawPanel(x - 4, y - 4, width + (scrollable != 0 ? 14 : 8), listHeight + 8, null);
                break;
            case 4:
                width = 80;
                listHeight = 80;
                x = 8;
                y = 84;
                barY = 84;
                count = itemList.length;
                rows = 4;
                if (count <= 4) {
                    scrollable = 0;
                }
                drawPanel(4, 80, 80 + (scrollable != 0 ? 14 : 8), 88, null);
                break;
            default:
                break;
        }
        // Keeps the selection visible by scrolling just far enough, then clamps the first row to
        // 0..count - rows.
        if (state[1] <= selected - rows) {
            state[1] = selected - rows + 1;
        } else if (state[1] > selected) {
            state[1] = selected;
        }
        if (state[1] <= 0) {
            state[1] = 0;
        } else if (state[1] > count - rows) {
            state[1] = count - rows;
        }
        int row = 0;
        while (row < rows) {
            int index = state[1] + row;
            if (index < count) {
                if (index == selected) {
                    drawHighlight(x, y, width);
                }
                char entry = data[offset + index];
                int label = 0;
                setColor(-1);
                switch (type) {
                    case 0: {
                        label = getItemStat(entry, 0);
                        int price = getItemStat(entry, 1) & 0xffff;
                        // A shop row is grey and cannot be bought when the price is above the gold
                        // or 99 are held.
                        if (price > vars[5] || shopOwned[index] >= 99) {
                            setColor(12632256);
                            if (index == selected) {
                                disabled = 1;
                            }
                        }
                        drawTextRight(137, y, Integer.toString(price));
                        drawTextRight(169, y, Integer.toString(shopOwned[index]));
                        drawTextId(x, y, label);
                        y += 20;
                        break;
                    }
                    case 1: {
                        if (entry == '\0') {
                            break;
                        }
                        int stat = getItemStat(entry & 0xff, 2);
                        // When selling (scene 47) items priced 0 cannot be sold; the others show
                        // half their price.
                        if (sceneId == 47) {
                            int price = getItemStat(entry & 0xff, 1) & 0xffff;
                            if (price == 0) {
                                setColor(12632256);
                                if (index == selected) {
                                    disabled = 1;
                                }
                            }
                            if (price > 0) {
                                drawTextRight(128, y, Integer.toString(price >> 1));
                            }
                        } else if ((stat & 0x8000) == 0) {
                            setColor(12632256);
                            if (index == selected) {
                                disabled = 1;
                            }
                        } else if (sceneId == 9 && (stat & 0x4000) != 0) {
                            setColor(12632256);
                            if (index == selected) {
                                disabled = 1;
                            }
                        }
                        if (index == selected) {
                            // The count of the selected stack, which sell scene 48 uses as its
                            // quantity limit.
                            vars[4] = highByte(entry);
                        }
                        label = getItemStat(entry & 0xff, 0);
                        drawTextRight(169, y, Integer.toString(entry >> 8));
                        drawTextId(x, y, label);
                        y += 20;
                        break;
                    }
                    case 2: {
                        // A spell whose level byte is still set is not learned: its row stays
                        // blank and cannot be chosen.
                        if ((entry & 0xff00) != 0) {
                            if (index == selected) {
                                disabled = 1;
                            }
                            break;
                        }
                        label = getSpellStat(entry, 0);
                        int cost = getSpellStat(entry, 1);
                        int flags = getSpellStat(entry, 2);
                        // Grey when the caster lacks the mp; the field spell scene 10 also blocks
                        // spells with 0x4000.
                        if (unitStats[14 + vars[11]] < cost) {
                            setColor(12632256);
                            if (index == selected) {
                                disabled = 1;
                            }
                        } else if (sceneId == 10 && (flags & 0x4000) != 0) {
                            setColor(12632256);
                            if (index == selected) {
                                disabled = 1;
                            }
                        }
                        drawTextRight(169, y, Integer.toString(cost));
                        drawTextId(x, y, label);
                        y += 20;
                        break;
                    }
                    case 3:
                        label = entry;
                        drawTextId(x, y, label);
                        y += 20;
                        break;
                    case 4: {
                        if (index == 0) {
                            // Row 0 is the empty choice, labelled by the text at script variable
                            // 7.
                            label = data[loadVar(7)];
                            drawTextId(x, y, label);
                            y += 20;
                            break;
                        }
                        label = getItemStat(itemList[index], 0);
                        if (vars[33] != 0 && vars[33] != 1) {
                            drawTextId(x, y, label);
                            y += 20;
                            break;
                        }
                        // For equipment slots 0 and 1, field 3 is compared with the equipped
                        // item's: a lower value shows red and a higher one green.
                        int current = getItemStat(getUnitDatum(getPartyUnit(vars[49]), 12 + vars[33]), 3);
                        int candidate = getItemStat(itemList[index], 3);
                        if (current > candidate) {
                            setColor(16711680);
                            drawTextId(x, y, label);
                            y += 20;
                            break;
                        }
                        if (current < candidate) {
                            setColor(65280);
                        }
                        drawTextId(x, y, label);
                        y += 20;
                        break;
                    }
                    default:
                        drawTextId(x, y, label);
                        y += 20;
                        break;
                }
                row++;
                continue;
            }
            // A selection past the end of the list is treated as disabled, so confirm returns -1.
            if (selected >= count) {
                disabled = 1;
            }
            break;
        }
        if (scrollable != 0) {
            drawScrollBar(x + width + 2, barY, listHeight, count, rows, state[1]);
        }
        // The shop and field item lists show gold; the box jumps between y 24 and y 148 to keep
        // clear of the selection.
        if (type == 0 || sceneId == 9) {
            int visibleRow = state[0] - state[1];
            if (visibleRow * 20 + 20 + 8 >= rows * 20) {
                vars[66] = 24;
            } else if (visibleRow * 20 < 28) {
                vars[66] = 148;
            }
            drawGoldBox(71, vars[66]);
        }
        setSoftKeys(1, 2);
        drawStatusBar();
        // Up and down move one row, left and right a page of rows, each clamped to the list.
        if (menuAction == 1) {
            state[0]--;
            if (state[0] < 0) {
                state[0] = 0;
            }
        } else if (menuAction == 2) {
            state[0]++;
            if (state[0] >= count) {
                state[0] = count - 1;
            }
        } else if (menuAction == 3) {
            state[0] -= rows;
            if (state[0] < 0) {
                state[0] = 0;
            }
        } else if (menuAction == 4) {
            state[0] += rows;
            if (state[0] >= count) {
                state[0] = count - 1;
            }
        } else {
            if (menuAction == 5) {
                if (disabled != 0) {
                    return -1;
                }
                return selected;
            }
            if (menuAction == 6) {
                return -2;
            }
        }
        return -1;
    }

    /**
     * Outside battle only restore effects apply: 1 adds amount/256 of max hp and 2 of max mp,
     * capped at the max, written to both the unit data and unitStats. Amount 64 on max hp 120 adds
     * 30.
     */
    private void applyFieldEffect(int slot, int effect, int amount) {
        if ((effect & 0xf00) == 0x100) {
            int unit = unitStats[0 + slot];
            if ((effect & 0xf) == 1) {
                int hp = unitStats[7 + slot] + (amount * unitStats[126 + slot] >> 8);
                if (hp > unitStats[126 + slot]) {
                    hp = unitStats[126 + slot];
                }
                setUnitValue(unit, 0, hp);
                unitStats[7 + slot] = hp;
                return;
            }
            if ((effect & 0xf) == 2) {
                int mp = unitStats[14 + slot] + (amount * unitStats[133 + slot] >> 8);
                if (mp > unitStats[133 + slot]) {
                    mp = unitStats[133 + slot];
                }
                setUnitValue(unit, 1, mp);
                unitStats[14 + slot] = mp;
            }
        }
    }

    /**
     * Drawn on the game thread through repaint and serviceRepaints. It takes this frame's action,
     * draws the current scene and applies its input, then clears the action. Scenes change sceneId
     * directly or through the stack, so a change shows on the next frame.
     */
    protected final synchronized void paint(Graphics graphics) {
        if (pendingKey != 0) {
            menuAction = pendingKey;
        }
        // Game coordinates start 16 pixels down the screen; the view is 176 pixels square and the
        // soft key bar lies at 176 to 204.
        graphics.translate(0, 16);
        g = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // While loading only the bar is drawn and keys are dropped.
        if (showingProgress) {
            g.setClip(0, -16, 176, 208);
            fillRect(0, -16, 176, 208, 0);
            setColor(-1);
            g.drawRoundRect(36, 80, 104, 16, 5, 5);
            for (int i = 0; i <= progress; i += 2) {
                fillRect(38 + i, 82, 1, 14, 65280);
            }
            setColor(-1);
            drawText("读取中", 64, 100);
            menuAction = 0;
            if (releasePending) {
                pressedAction = 0;
                releasePending = false;
            }
            g = null;
            directGraphics = null;
            return;
        }
        g.setClip(0, 0, 176, 176);
        switch (sceneId) {
            // Splash scenes 1 and 2 last up to 20 frames each; a key in either goes straight to
            // the start screen 33.
            case 1:
            case 2:
                g.setClip(0, -16, 176, 208);
                fillRect(0, -16, 176, 208, -1);
                if (logo == null) {
                    try {
                        if (sceneId == 1) {
                            logo = Image.createImage("/l0.png");
                        } else {
                            logo = Image.createImage("/l1.png");
                        }
                    } catch (Exception e) {}
                }
                if (sceneId == 1) {
                    g.setColor(0);
                    g.drawString("示例移动 代理发行", 176 - font.stringWidth("示例移动 代理发行") >> 1, 156, 0);
                }
                g.drawImage(logo, 176 - logo.getWidth() >> 1, 176 - logo.getHeight() >> 1, 0);
                vars[19]--;
                if (menuAction == 0 && vars[19] > 0) {
                    break;
                }
                logo = null;
                if (sceneId == 1 && menuAction == 0) {
                    vars[19] = 20;
                    sceneId = 2;
                    break;
                }
                fillRect(0, -16, 176, 208, 0);
                sceneId = 33;
                break;
            // Field scene. Scripts run first and may switch scenes, and then the field is not
            // drawn this frame.
            case 3: {
                runScript();
                if (sceneId != 3) {
                    break;
                }
                playerMoved = false;
                // Script variable 20 equal to 1 animates water, switching its frame every fourth
                // field frame.
                if (loadVar(20) == 1) {
                    waterTick++;
                    if ((waterTick & 3) == 0) {
                        waterFrame++;
                        if (waterFrame >= 2) {
                            waterFrame = 0;
                        }
                    }
                }
                updateCamera();
                drawMap(false, true);
                // Shows the current map's name for vars[68] frames; native 27 starts it.
                if (vars[68] > 0) {
                    drawBanner(getText(data[loadVar(31) + (loadVar(32) - 1) * 5 + 4]), 4);
                    vars[68]--;
                }
                // Triggers are checked before actors move, against the player's current tile.
                checkTriggers();
                drawStatusBar();
                // Each actor thinks (input or behavior) and then runs one frame of its queued
                // move.
                for (int i = 0; i < actorCount; i++) {
                    thinkActor(i);
                    runActorMove(i);
                }
                break;
            }
            // Battle intro: the timer starts at 7, frames 6 to 3 alternate map and white, then
            // black rises over the bottom band (cover 42 then 21 pixels left unfilled) and the
            // scene turns into 12.
            case 5:
                transitionTimer--;
                if (transitionTimer <= 0) {
                    sceneId = 12;
                } else if (transitionTimer >= 3) {
                    if ((transitionTimer & 1) == 0) {
                        drawMap(false, true);
                    } else {
                        fillRect(0, 0, 176, 176, -1);
                    }
                } else {
                    drawMap(false, false);
                    int cover = 64 * transitionTimer / 3;
                    fillRect(0, 112 + cover, 176, 64 - cover, 0);
                }
                setSoftKeys(0, 0);
                drawStatusBar();
                break;
            // Command menu of the acting member: left and right wrap over five commands, confirm
            // runs the highlighted one.
            case 6:
                setSoftKeys(1, 0);
                drawBattle();
                drawBattleCommands();
                if (menuAction == 3) {
                    vars[62]--;
                    if (vars[62] < 0) {
                        vars[62] = 4;
                    }
                    break;
                }
                if (menuAction == 4) {
                    vars[62]++;
                    if (vars[62] > 4) {
                        vars[62] = 0;
                    }
                    break;
                }
                if (menuAction == 5) {
                    switch (vars[62]) {
                        case 0:
                            // Attack: pick a single enemy, then scene 18 resolves it.
                            vars[13] = 18;
                            selectEnemyTargets(false);
                            break;
                        case 1:
                            pushScene(22);
                            break;
                        case 2:
                            pushScene(21);
                            break;
                        case 3:
                            // Command 3 sets status bit 0x10000, which lowers the hit chance and
                            // halves damage taken, and ends the turn by popping back to the turn
                            // loop.
                            unitStats[56 + vars[11]] |= 0x10000;
                            popScene();
                            break;
                        case 4: {
                            // Escape compares 144 * (1 + enemy speeds) / party speeds to a roll:
                            // party 40 and enemies 39 give 144, so rolls above 144 escape. Script
                            // variable 51 set forbids escape.
                            int partySpeed = 0;
                            int enemySpeed = 1;
                            for (int i = 0; i < loadVar(10); i++) {
                                partySpeed += unitStats[49 + i];
                            }
                            for (int i = 0; i < 3; i++) {
                                if (unitStats[10 + i] > 0) {
                                    enemySpeed += unitStats[52 + i];
                                }
                            }
                            if (loadVar(51) == 0 && 144 * enemySpeed / partySpeed < nextRandomByte()) {
                                // Success pushes 39 under banner 41: when the banner closes, 39
                                // returns 1 to the script and unwinds to the field.
                                storePartyHpMp();
                                pushScene(39);
                                resultText = "逃跑成功";
                                vars[64] = 10;
                                pushScene(41);
                                drawBattle();
                                break;
                            }
                            // Failure pushes 40 under the banner; it unwinds to the turn loop,
                            // spending the turn.
                            pushScene(40);
                            resultText = "逃跑失败";
                            vars[64] = 10;
                            pushScene(41);
                            drawBattle();
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 7: {
                // Equipment pick: the old item goes back to the inventory, the new one is taken
                // out (0 means take off), then the member's stats are rebuilt.
                int choice = drawMenuList(4, 0);
                if (choice >= 0) {
                    int unit = getPartyUnit(vars[49]);
                    addItem(getUnitDatum(unit, 12 + vars[33]), 1);
                    if (itemList[choice] > 0) {
                        removeItem(itemList[choice], 1);
                    }
                    setUnitValue(unit, 12 + vars[33], itemList[choice]);
                    loadPartyUnit(vars[49], unit);
                    popScene();
                    break;
                }
                if (choice == -2) {
                    popScene();
                }
                break;
            }
            // Target selection. vars[15] is the mode; in single modes left and right jump to the
            // next living unit on that side, stopping at the ends.
            case 8:
                setSoftKeys(1, 2);
                drawBattle();
                switch (vars[15]) {
                    case -2:
                        for (int i = 0; i < 3; i++) {
                            if (unitStats[10 + i] > 0) {
                                drawTargetCursor(3 + i);
                            }
                        }
                        break;
                    case -1:
                        for (int i = 0; i < 3; i++) {
                            if (unitStats[7 + i] > 0) {
                                drawTargetCursor(i);
                            }
                        }
                        break;
                    case 0: {
                        int step = 0;
                        if (menuAction == 3) {
                            step = -1;
                        } else if (menuAction == 4) {
                            step = 1;
                        }
                        if (step != 0) {
                            for (int i = vars[16] + step; i >= 0 && i < 3; i += step) {
                                if (unitStats[7 + i] > 0) {
                                    vars[16] = i;
                                    break;
                                }
                            }
                        }
                        drawTargetCursor(vars[16]);
                        break;
                    }
                    case 3: {
                        int step = 0;
                        if (menuAction == 3) {
                            step = -1;
                        } else if (menuAction == 4) {
                            step = 1;
                        }
                        if (step != 0) {
                            for (int i = vars[16] + step; i >= 3 && i < 6; i += step) {
                                if (unitStats[7 + i] > 0) {
                                    vars[16] = i;
                                    break;
                                }
                            }
                        }
                        drawTargetCursor(vars[16]);
                        break;
                    }
                    default:
                        break;
                }
                if (menuAction == 5) {
                    // Spell casts flash for four frames before scene 43 turns into 25.
                    if (vars[13] == 43) {
                        vars[7] = 4;
                        vars[29] = 4;
                    }
                    pushScene(vars[13]);
                    break;
                }
                if (menuAction == 6) {
                    popScene();
                }
                break;
            // One inventory list for field use (9), battle use (21) and selling (47).
            case 9:
            case 21:
            case 47: {
                if (sceneId == 47) {
                    drawTitleScreen("卖出");
                } else {
                    drawTitleScreen("物品");
                }
                int choice = drawMenuList(1, loadVar(17));
                if (choice >= 0 && (getItemSlot(choice) & 0xff) > 0) {
                    int item = getItemSlot(choice) & 0xff;
                    if (sceneId == 47) {
                        vars[17] = item;
                        // Half of the price, masked to 16 bits first.
                        vars[6] = (0xffff & getItemStat(item, 1)) >> 1;
                        vars[3] = 1;
                        pushScene(48);
                        break;
                    }
                    vars[17] = item;
                    int effect = getItemStat(item, 2);
                    boolean all = (effect & 0x1000) != 0;
                    // Battle item: targets by its flags as spells do, then scene 23 uses it.
                    if (sceneId == 21) {
                        vars[13] = 23;
                        if ((effect & 0x2000) != 0) {
                            selectEnemyTargets(all);
                            break;
                        }
                        selectPartyTargets(all);
                        break;
                    }
                    if (sceneId == 9) {
                        // Field item: pick members in scene 13, which then pushes scene 17 from
                        // vars[44]; all-target items select everyone.
                        vars[44] = 17;
                        if (all) {
                            vars[50] = 1;
                            vars[49] = 1;
                        } else {
                            vars[50] = 0;
                            vars[49] = 0;
                        }
                        pushScene(13);
                    }
                    break;
                }
                if (choice == -2) {
                    popScene();
                }
                break;
            }
            case 10:
            case 22: {
                drawTitleScreen("法术");
                // In battle (22) the caster is the acting slot; on the field (10) it is the member
                // picked in scene 53.
                int unit = sceneId == 22 ? unitStats[0 + vars[11]] : getPartyUnit(vars[11]);
                // For type 2 the offset argument is the unit, whose spell list drawMenuList looks
                // up.
                int choice = drawMenuList(2, unit);
                if (choice >= 0) {
                    int spell = getUnitSpell(unit, choice);
                    int flags = getSpellStat(spell, 2);
                    boolean all = (flags & 0x1000) != 0;
                    // vars[18] keeps the spell for scenes 16, 25 and 26.
                    vars[18] = spell;
                    if (sceneId == 22) {
                        vars[13] = 43;
                        if ((flags & 0x2000) != 0) {
                            selectEnemyTargets(all);
                        } else {
                            selectPartyTargets(all);
                        }
                        break;
                    }
                    // Field spell: pick members in scene 13, then scene 16 applies it.
                    vars[44] = 16;
                    if (all) {
                        vars[50] = 1;
                        vars[49] = 1;
                    } else {
                        vars[50] = 0;
                        vars[49] = 0;
                    }
                    pushScene(13);
                    break;
                }
                if (choice == -2) {
                    // On the field the member list (scene 53) comes back as scene 10 found it: one
                    // member under the cursor, the caster, and a pick opens the spell list again.
                    vars[49] = vars[11];
                    vars[50] = 0;
                    vars[44] = 10;
                    popScene();
                }
                break;
            }
            // Main menu over the party list. Rows open items, spells, status, help, save, or go
            // back to the start screen; cancel closes the menu.
            case 11:
                drawMainMenu();
                drawPartyList(false);
                setSoftKeys(1, 3);
                drawStatusBar();
                if (menuAction == 1) {
                    if (vars[60] > 0) {
                        vars[60]--;
                    }
                    break;
                }
                if (menuAction == 2) {
                    if (vars[60] < 5) {
                        vars[60]++;
                    }
                    break;
                }
                if (menuAction == 5) {
                    switch (vars[60]) {
                        case 0:
                            pushScene(9);
                            break;
                        case 1:
                            vars[50] = 0;
                            // Spells and status first pick a member in scene 53, which then pushes
                            // the scene in vars[44].
                            vars[49] = 0;
                            pushScene(53);
                            vars[44] = 10;
                            break;
                        case 2:
                            vars[50] = 0;
                            vars[49] = 0;
                            // Status opens on its first page and the first equipment row.
                            vars[40] = 0;
                            vars[33] = 0;
                            pushScene(53);
                            vars[44] = 30;
                            break;
                        case 3:
                            // Help text shown in the text viewer.
                            vars[23] = loadVar(12);
                            vars[22] = 0;
                            title = "帮助";
                            pushScene(29);
                            break;
                        case 4:
                            // Saves at once and shows the result for 10 frames.
                            resultText = saveRecord(loadVar(23)) ? "保存完毕" : "保存失败";
                            vars[64] = 10;
                            pushScene(41);
                            break;
                        case 5:
                            // Drops every scene down to the start screen.
                            unwindTo(33);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (menuAction == 6) {
                    popScene();
                }
                break;
            case 12:
                // Scene 12 stays under the turn loop, so the final unwind to scene 3 passes
                // through it.
                pushScene(19);
                break;
            case 13:
            // Member picker: 13 for item and spell targets, 53 from the main menu. Up and down
            // move only in single mode; confirm pushes vars[44].
            case 53: {
                if (sceneId == 53) {
                    drawMainMenu();
                }
                drawPartyList(true);
                setSoftKeys(1, 2);
                drawStatusBar();
                if (vars[50] == 0) {
                    if (menuAction == 1) {
                        if (vars[49] > 0) {
                            vars[49]--;
                        }
                    } else if (menuAction == 2 && vars[49] < loadVar(10) - 1) {
                        vars[49]++;
                    }
                }
                if (menuAction == 5) {
                    // The member picked in the main menu acts, as the acting slot does in battle.
                    if (sceneId == 53) {
                        vars[11] = vars[49];
                    }
                    pushScene(vars[44]);
                    break;
                }
                if (menuAction == 6) {
                    popScene();
                }
                break;
            }
            // Start of a member's turn: a fallen member skips; with bit 2 the member acts on 76 of
            // 256 rolls; with bit 1 it skips; otherwise this scene becomes the command menu 6.
            case 14:
                if (unitStats[7 + vars[11]] == 0) {
                    popScene();
                    break;
                }
                if ((unitStats[56 + vars[11]] & 2) != 0) {
                    if (nextRandomByte() < 76) {
                        sceneId = 6;
                        break;
                    }
                    popScene();
                    break;
                }
                if ((unitStats[56 + vars[11]] & 1) != 0) {
                    popScene();
                    break;
                }
                sceneId = 6;
                break;
            case 15:
                enemyAct();
                break;
            // Applies a field spell (16) or item (17) to one member or all. It then pops to the
            // member list, or a level further when the item ran out or the caster can no longer
            // pay.
            case 16:
            case 17: {
                int first;
                int last;
                if (vars[50] == 0) {
                    last = first = vars[49];
                } else {
                    first = 0;
                    last = loadVar(10) - 1;
                }
                int leaveList = 0;
                if (sceneId == 17) {
                    // The item is spent once even when it affects everyone.
                    removeItem(vars[17], 1);
                    if (findItemCount(vars[17]) == 0) {
                        leaveList = 1;
                    }
                } else {
                    int unit = getPartyUnit(vars[11]);
                    int cost = getSpellStat(vars[18], 1);
                    // Field spells charge the caster's stored mp directly, and the mp shown.
                    setUnitValue(unit, 1, getUnitDatum(unit, 1) - cost);
                    unitStats[14 + vars[11]] -= cost;
                    // A caster who cannot pay again goes back to the spell list.
                    if (getUnitDatum(unit, 1) < cost) {
                        leaveList = 1;
                    }
                }
                for (int i = first; i <= last; i++) {
                    int effect;
                    int amount;
                    if (sceneId == 17) {
                        effect = getItemStat(vars[17], 2);
                        amount = getItemStat(vars[17], 3);
                    } else {
                        effect = getSpellStat(vars[18], 2);
                        amount = getSpellStat(vars[18], 3);
                    }
                    // Each target slot is a party slot, matching unitStats filled by native 2.
                    applyFieldEffect(i, effect, amount);
                }
                if (leaveList != 0) {
                    popScene();
                }
                popScene();
                break;
            }
            case 18:
                // Physical attack of the acting slot with its attack element from field 63; the
                // result sets the wait, then the scene unwinds to the loop and waits in scene 20.
                vars[14] = applyHitResult(resolveAttack(0, unitStats[63 + vars[11]], 255, vars[11], vars[16], false), vars[16]);
                unwindTo(19);
                pushScene(20);
                break;
            case 19: {
                // No unit acts while the loop checks the outcome.
                vars[11] = -1;
                setSoftKeys(0, 0);
                drawBattle();
                // A win goes to scene 36 and a wiped party to scene 37; otherwise the next turn is
                // found.
                if (vars[8] <= 0) {
                    pushScene(36);
                    break;
                }
                int partyDown = 1;
                for (int i = 0; i < loadVar(10); i++) {
                    if (unitStats[7 + i] > 0) {
                        partyDown = 0;
                        break;
                    }
                }
                if (partyDown != 0) {
                    pushScene(37);
                    break;
                }
                advanceTurn();
                break;
            }
            // Wait scene: redraws the battle while counting vars[14] down, then pops.
            case 20:
                setSoftKeys(0, 0);
                drawBattle();
                if (vars[14] > 0) {
                    vars[14]--;
                    break;
                }
                popScene();
                break;
            // Items and spells in two passes: 23 and 25 spawn the animation on each target and
            // replace themselves with 24 or 26, which apply the effect after that animation's
            // wait. vars[15] and vars[16] give the targets.
            case 23:
            case 24:
            case 25:
            case 26: {
                int first;
                int last;
                if (vars[15] == -2) {
                    first = 3;
                    last = 5;
                } else if (vars[15] == -1) {
                    first = 0;
                    last = 2;
                } else {
                    first = last = vars[16];
                }
                int effect = 0;
                int amount = 0;
                int showOnly = 0;
                if (sceneId == 23) {
                    // The item is spent here, in the animation pass; the animation comes from item
                    // field 4.
                    removeItem(vars[17], 1);
                    effect = getItemStat(vars[17], 4);
                    showOnly = 1;
                    unwindTo(19);
                    pushScene(24);
                } else if (sceneId == 25) {
                    effect = getSpellStat(vars[18], 4);
                    // Only party casters pay mp; enemies cast for free.
                    if (vars[11] < 3) {
                        unitStats[14 + vars[11]] -= getSpellStat(vars[18], 1);
                    }
                    showOnly = 1;
                    unwindTo(19);
                    pushScene(26);
                } else if (sceneId == 24) {
                    effect = getItemStat(vars[17], 2);
                    amount = getItemStat(vars[17], 3);
                    unwindTo(19);
                } else if (sceneId == 26) {
                    effect = getSpellStat(vars[18], 2);
                    amount = getSpellStat(vars[18], 3);
                    unwindTo(19);
                }
                vars[14] = 0;
                for (int i = first; i <= last; i++) {
                    // Fallen targets are skipped except by revive effects (0x500).
                    if (unitStats[7 + i] > 0 || (effect & 0xf00) == 0x500) {
                        if (showOnly != 0) {
                            spawnEffect(effect, i);
                            vars[14] = 6;
                        } else {
                            // The longest wait among the targets becomes the scene's wait.
                            int delay = applyHitResult(applyEffect(i, effect, amount), i);
                            if (delay > vars[14]) {
                                vars[14] = delay;
                            }
                        }
                    }
                }
                pushScene(20);
                break;
            }
            // Settings: two toggles held in script variables 5 and 6; up or down switches rows,
            // confirm flips the highlighted one.
            case 27: {
                int y = vars[42];
                drawPanel(vars[41] - 4, vars[42], 85, 68, "设定");
                String[] labels = {"声音", "背光"};
                int[] flags = {loadVar(5), loadVar(6)};
                y += 24;
                for (int i = 0; i < 2; i++) {
                    if (vars[59] == i) {
                        drawHighlight(vars[41], y, 76);
                    }
                    setColor(-1);
                    drawText(labels[i], vars[41], y);
                    if (flags[i] != 0) {
                        drawIcon(1, 118, y + 4, 0);
                    }
                    y += 20;
                }
                setSoftKeys(1, 3);
                drawStatusBar();
                if (menuAction != 1 && menuAction != 2) {
                    if (menuAction == 5) {
                        switch (vars[59]) {
                            case 0:
                                if (flags[0] != 0) {
                                    storeVar(5, 0);
                                    break;
                                }
                                storeVar(5, 1);
                                break;
                            case 1:
                                if (flags[1] != 0) {
                                    storeVar(6, 0);
                                    break;
                                }
                                storeVar(6, 1);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (menuAction == 6) {
                        popScene();
                    }
                    break;
                }
                if (vars[59] == 0) {
                    vars[59] = 1;
                    break;
                }
                vars[59] = 0;
                break;
            }
            // Dialog box over the map: three lines per page with the speaker's portrait at the
            // left. Confirm or cancel shows the next page and closes after the last one.
            case 28: {
                drawMap(false, true);
                fillGradient(0, 108, 176, 68, 255, 47);
                drawBorderBox(0, 108, 176, 68);
                setColor(-1);
                // 60 pixels of height give three lines per page.
                layoutText(vars[45], 148, 60);
                drawTextPage(vars[46], 24, 112, false);
                drawSprite(vars[47], vars[48], 4, 112, 0, 256);
                setSoftKeys(1, 0);
                drawStatusBar();
                if (menuAction != 5 && menuAction != 6) {
                    break;
                }
                // vars[56] is the line count from layoutText, padded to whole pages.
                if (vars[46] >= vars[56] - 3) {
                    popScene();
                    break;
                }
                vars[46] += 3;
                break;
            }
            // Text viewer: up and down scroll a line, left and right a page, clamped so the last
            // page stays full.
            case 29:
                drawTitleScreen(title);
                layoutText(vars[23], 166, 172 - (title == null ? 4 : 24));
                drawTextPage(vars[22], 4, title == null ? 4 : 24, true);
                setSoftKeys(1, 0);
                drawStatusBar();
                switch (menuAction) {
                    case 1:
                        vars[22]--;
                        break;
                    case 2:
                        vars[22]++;
                        break;
                    case 3:
                        vars[22] -= vars[51];
                        break;
                    case 4:
                        vars[22] += vars[51];
                        break;
                    case 5:
                    case 6:
                        popScene();
                        break;
                    default:
                        break;
                }
                if (vars[22] > vars[56] - vars[51]) {
                    vars[22] = vars[56] - vars[51];
                }
                if (vars[22] < 0) {
                    vars[22] = 0;
                }
                break;
            // Status: page 0 shows stats and exp to the next level, page 1 attack values and the
            // four equipment slots. Left and right switch pages.
            case 30: {
                drawTitleScreen("人物状态");
                int y = 24;
                int unit = getPartyUnit(vars[49]);
                setColor(-1);
                drawTextId(4, 24, getUnitDatum(unit, 2));
                int level = unitStats[147 + vars[49]];
                drawTextRight(172, 24, "级 " + level);
                y += 20;
                if (vars[40] == 0) {
                    drawTextList(4, 44, loadVar(45));
                    if (level < 99) {
                        // Exp still needed: the next level's threshold minus current exp.
                        drawTextRight(172, 44, Integer.toString(expTable[level + 1] - unitStats[154 + vars[49]]));
                    } else {
                        drawTextRightId(172, 44, data[loadVar(7)]);
                    }
                    drawNumbers(172, 64,
                            new int[]{unitStats[126 + vars[49]], unitStats[133 + vars[49]], getUnitDatum(unit, 5),
                                    unitStats[49 + vars[49]], getUnitDatum(unit, 7)});
                    drawTextRight(140, 64, Integer.toString(unitStats[7 + vars[49]]));
                    drawTextRight(148, 64, "/");
                    drawTextRight(140, 84, Integer.toString(unitStats[14 + vars[49]]));
                    drawTextRight(148, 84, "/");
                    drawArrow(0, 85, 2);
                    drawArrow(170, 85, 3);
                    setSoftKeys(0, 3);
                } else if (vars[40] == 1) {
                    int[] attack = {unitStats[21 + vars[49]], unitStats[28 + vars[49]]};
                    drawTextList(4, 44, loadVar(46));
                    drawNumbers(172, 44, attack);
                    y += 40;
                    for (int i = 0; i < 4; i++) {
                        if (vars[33] == i) {
                            drawHighlight(4, y, 168);
                        }
                        int item = getUnitDatum(unit, 12 + i);
                        drawTextId(4, y, data[loadVar(47) + i]);
                        if (item == 0) {
                            drawTextRightId(172, y, data[loadVar(7)]);
                        } else {
                            drawTextRightId(172, y, getItemStat(item, 0));
                        }
                        y += 20;
                    }
                    drawArrow(0, 85, 2);
                    drawArrow(170, 85, 3);
                    setSoftKeys(1, 3);
                    // Confirm on page 1 opens the equipment choices for the highlighted slot.
                    if (menuAction == 5) {
                        buildEquipList(vars[49], vars[33]);
                        pushScene(7);
                    } else if (menuAction == 1) {
                        vars[33]--;
                        if (vars[33] < 0) {
                            vars[33] = 3;
                        }
                    } else if (menuAction == 2) {
                        vars[33]++;
                        if (vars[33] > 3) {
                            vars[33] = 0;
                        }
                    }
                }
                drawStatusBar();
                if (menuAction == 3) {
                    vars[40]--;
                    if (vars[40] < 0) {
                        vars[40] = 1;
                    }
                    break;
                }
                if (menuAction == 4) {
                    vars[40]++;
                    if (vars[40] > 1) {
                        vars[40] = 0;
                    }
                    break;
                }
                if (menuAction == 6) {
                    popScene();
                }
                break;
            }
            case 31: {
                drawLogo();
                // Row numbers match the title menu list at script variable 26.
                switch (drawMenuList(3, loadVar(26))) {
                    case 0:
                        // Row 0 new game, 1 load, 2 about, 3 exit, 4 password, 5 settings. New game,
                        // load and password restore the initial state first, so a load only
                        // overwrites the saved ranges.
                        resetGameState(loadVar(23));
                        for (int i = 0; i < 4; i++) {
                            // New units learn the spells their starting exp allows.
                            learnSpells(i);
                        }
                        pushScene(3);
                        break;
                    case 1:
                        resetGameState(loadVar(23));
                        if (loadRecord(loadVar(23))) {
                            pushScene(3);
                            break;
                        }
                        // No save: a banner for 8 frames, then back to this menu.
                        vars[64] = 8;
                        resultText = "无存档";
                        pushScene(41);
                        break;
                    case 2:
                        // About text in the text viewer.
                        vars[23] = loadVar(13);
                        vars[22] = 0;
                        title = "关于";
                        pushScene(29);
                        break;
                    case 3:
                        running = false;
                        break;
                    case 4:
                        // A password is checked over the initial state; scene 54 holds the loop
                        // while the box is shown, and the map starts when it closes.
                        resetGameState(loadVar(23));
                        pushScene(3);
                        pushScene(54);
                        passwordDialog.enterPassword();
                        break;
                    case 5:
                        // the settings panel, centred
                        vars[41] = (176 - 85 >> 1) + 4;
                        vars[42] = 176 - 68 >> 1;
                        pushScene(27);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Script choice menu: the chosen row, or -2 on cancel, is pushed for the script
            // waiting in scene 3.
            case 32: {
                int choice = drawMenuList(3, vars[35]);
                if (choice != -1) {
                    pushValue((short) choice);
                    popScene();
                }
                break;
            }
            // Start screen; the 5 key opens the title menu.
            case 33:
                drawLogo();
                setColor(-1);
                g.setClip(0, 0, 176, 176);
                g.drawString("按5号键开始", 176 - Font.getDefaultFont().stringWidth("按5号键开始") >> 1, 150, 0);
                if (menuAction == 7) {
                    pushScene(31);
                }
                break;
            // Fade in: vars[34] counts 4 to 0 over the map, the squares shrinking.
            case 34:
                drawMap(false, true);
                if (vars[34] > 0) {
                    vars[34]--;
                } else {
                    popScene();
                }
                drawFade(vars[34]);
                break;
            // Fade out without the map: the squares grow over the last drawn frame.
            case 35:
                if (vars[34] > 0) {
                    vars[34]--;
                } else {
                    popScene();
                }
                drawFade(4 - vars[34]);
                break;
            // Win: writes hp and mp back, adds up exp and gold, and rolls each enemy's drop (field
            // 9: item in the low byte, chance out of 256 in the high byte). Report 50 runs over
            // scene 49.
            case 36:
                storePartyHpMp();
                vars[30] = 0;
                vars[31] = 0;
                lootIds = new int[3];
                vars[32] = 0;
                for (int i = 0; i < 3; i++) {
                    int enemy = unitStats[3 + i];
                    if (enemy > 0) {
                        vars[30] += enemyDatum(enemy, 1);
                        vars[31] += enemyDatum(enemy, 0);
                        int drop = enemyDatum(enemy, 9);
                        if (nextRandomByte() < highByte(drop)) {
                            lootIds[vars[32]] = drop & 0xff;
                            addItem(lootIds[vars[32]], 1);
                            vars[32]++;
                        }
                    }
                }
                // Exp is shared evenly: 100 over 3 members gives 33 each.
                vars[30] /= loadVar(10);
                addGold(vars[31]);
                pushScene(49);
                pushScene(50);
                break;
            case 37:
                drawBanner("作战失败", -1);
                setSoftKeys(1, 0);
                drawStatusBar();
                if (menuAction != 0) {
                    // Result 0, a loss, is left for the script that started the battle.
                    pushValue((short) 0);
                    unwindTo(3);
                }
                break;
            // Game over; confirm goes back to the start screen.
            case 38:
                fillRect(0, 0, 176, 176, 0);
                setColor(16711680);
                drawText("游戏结束", 56, 78);
                setSoftKeys(1, 0);
                drawStatusBar();
                if (menuAction == 5) {
                    unwindTo(33);
                }
                break;
            case 39:
                // Result 1 is left for the script that started the battle.
                pushValue((short) 1);
                unwindTo(3);
                break;
            case 40:
                unwindTo(19);
                break;
            // Banner that closes after vars[64] frames or on confirm.
            case 41:
                drawBanner(resultText, -1);
                setSoftKeys(1, 0);
                drawStatusBar();
                vars[64]--;
                if (vars[64] > 0 && menuAction != 5) {
                    break;
                }
                popScene();
                break;
            // Lean of the acting unit for vars[28] frames.
            case 42:
                setSoftKeys(0, 0);
                drawBattle();
                vars[28]--;
                if (vars[28] <= 0) {
                    popScene();
                }
                break;
            // Spell flash; when it ends this scene turns into 25 in place.
            case 43:
                setSoftKeys(0, 0);
                drawBattle();
                vars[29]--;
                if (vars[29] <= 0) {
                    sceneId = 25;
                }
                break;
            case 44:
                drawTitleScreen("商店");
                // Rows: buy, sell, leave; cancel also leaves.
                vars[2] = drawMenuList(3, loadVar(27));
                if (vars[2] == 0) {
                    pushScene(45);
                    break;
                }
                if (vars[2] == 1) {
                    pushScene(47);
                    break;
                }
                if (vars[2] != 2 && vars[2] != -2) {
                    break;
                }
                popScene();
                break;
            case 45: {
                drawTitleScreen("买入");
                int choice = drawMenuList(0, vars[1]);
                if (choice >= 0) {
                    // The list at vars[1] holds a count then item ids, so row n is at vars[1] + 1
                    // + n.
                    vars[17] = data[vars[1] + 1 + choice];
                    vars[6] = getItemStat(vars[17], 1) & 0xffff;
                    vars[4] = shopOwned[choice];
                    vars[3] = 1;
                    pushScene(46);
                    break;
                }
                if (choice == -2) {
                    popScene();
                }
                break;
            }
            // Quantity confirm for buying (46) and selling (48). Left and right change the amount
            // within the gold and the 99 limit when buying, or the held count when selling.
            case 46:
            case 48: {
                drawGoldBox(71, 146);
                drawPanel(20, 44, 136, 88, sceneId == 46 ? "购买确认" : "卖出确认");
                drawTextId(24, 68, getItemStat(vars[17], 0));
                drawTextList(24, 88, loadVar(43));
                int price = vars[3] * vars[6];
                drawNumbers(148, 88, new int[]{vars[3], price});
                drawArrow(116, 92, 2);
                drawArrow(148, 92, 3);
                setSoftKeys(1, 2);
                drawStatusBar();
                if (menuAction == 5) {
                    if (sceneId == 46) {
                        addItem(vars[17], vars[3]);
                        addGold(-price);
                        int row = listState[0][0];
                        // Refreshes the owned count of the shop row just bought.
                        shopOwned[row] = findItemCount(data[vars[1] + row + 1]);
                    } else {
                        removeItem(vars[17], vars[3]);
                        addGold(price);
                    }
                    popScene();
                    break;
                }
                if (menuAction == 6) {
                    popScene();
                    break;
                }
                if (menuAction == 3) {
                    vars[3]--;
                    if (vars[3] <= 0) {
                        vars[3] = 1;
                    }
                    break;
                }
                if (menuAction == 4) {
                    vars[3]++;
                    if (sceneId == 46) {
                        // Price 30 with 100 gold: the fourth press is undone, so 3 is the most.
                        if (vars[3] * vars[6] <= vars[5] && vars[3] <= 99 - vars[4]) {
                            break;
                        }
                        vars[3]--;
                        break;
                    }
                    if (vars[3] > vars[4]) {
                        vars[3] = vars[4];
                    }
                }
                break;
            }
            // Reached once every level-up is handled: returns 1 for the script and goes back to
            // the field.
            case 49:
                pushValue((short) 1);
                unwindTo(3);
                break;
            // Battle report; any key adds the exp to each member's data and checks level-ups in
            // 51.
            case 50: {
                drawTitleScreen("战斗报告");
                int y = 24;
                int[] rewards = {vars[30], vars[31]};
                drawTextList(4, 24, loadVar(44));
                drawNumbers(172, 24, rewards);
                y += 60;
                for (int i = 0; i < vars[32]; i++) {
                    drawTextId(8, y, getItemStat(lootIds[i], 0));
                    y += 20;
                }
                setSoftKeys(1, 0);
                drawStatusBar();
                if (menuAction != 0) {
                    for (int i = 0; i < loadVar(10); i++) {
                        // Field 154 holds the exp loaded at battle start, so the write replaces
                        // the stored exp.
                        int exp = unitStats[154 + i] + vars[30];
                        setUnitValue(getPartyUnit(i), 9, exp >> 16 & 0xffff);
                        setUnitValue(getPartyUnit(i), 10, exp & 0xffff);
                    }
                    pushScene(51);
                }
                break;
            }
            // Finds the first member whose stored exp now gives a higher level than the
            // battle-time exp. It shows a banner and, on a key, updates the battle copy and opens
            // the points screen 52; with no such member it unwinds to 49.
            case 51: {
                int done = 1;
                int i = 0;
                while (i < loadVar(10)) {
                    int unit = getPartyUnit(i);
                    int exp = getUnitDatum(unit, 9) << 16 | getUnitDatum(unit, 10) & 0xffff;
                    int oldLevel = expToLevel(unitStats[154 + i]);
                    int newLevel;
                    if (unitStats[154 + i] == exp || (newLevel = expToLevel(exp)) <= oldLevel) {
                        i++;
                        continue;
                    }
                    String text = getText(getUnitDatum(unit, 2)) + "升级了";
                    int width = font.stringWidth(text) + 8;
                    int x = 176 - width >> 1;
                    drawPanel(x, 74, width + 8, 28, null);
                    setColor(-1);
                    drawText(text, x + 4, 78);
                    setSoftKeys(1, 0);
                    drawStatusBar();
                    if (menuAction != 0) {
                        unitStats[154 + i] = exp;
                        unitStats[147 + i] = newLevel;
                        vars[21] = unit;
                        vars[24] = oldLevel;
                        vars[25] = newLevel;
                        // Five stat points per level gained.
                        vars[26] = (newLevel - oldLevel) * 5;
                        spentPoints = new int[5];
                        vars[27] = 0;
                        vars[20] = 0;
                        learnedSpell = false;
                        for (int n = 0; n < data[getUnitDatum(unit, 11)]; n++) {
                            int spell = getUnitSpell(unit, n);
                            if (highByte(spell) > 0 && highByte(spell) <= newLevel) {
                                setUnitSpell(unit, n, spell & 0xff);
                                learnedSpell = true;
                            }
                        }
                        pushScene(52);
                    }
                    done = 0;
                    break;
                }
                if (done != 0) {
                    unwindTo(49);
                }
                break;
            }
            // Points screen: up and down pick a stat, left and right take or give a point, confirm
            // is accepted only when all points are spent.
            case 52: {
                int y = 14;
                drawPanel(20, 10, 136, 156, null);
                drawDivider(21, 36, 134);
                drawDivider(21, 140, 134);
                drawTextId(24, 14, getUnitDatum(vars[21], 2));
                drawText("级", 88, 14);
                drawText("=>", 124, 14);
                drawTextRight(120, 14, Integer.toString(vars[24]));
                drawTextRight(152, 14, Integer.toString(vars[25]));
                y += 20;
                y += 4;
                int[] stats = new int[10];
                int[] fields = {3, 4, 5, 6, 7};
                for (int i = 0; i < 5; i++) {
                    stats[i] = getUnitDatum(vars[21], fields[i]);
                }
                // Points have different yields: max hp gains 4 per point and max mp 2; a point in
                // the third stat also adds 1 hp, one in the fifth 1 mp.
                stats[5] = stats[0] + spentPoints[0] * 4 + spentPoints[2];
                stats[6] = stats[1] + spentPoints[1] * 2 + spentPoints[4];
                stats[7] = stats[2] + spentPoints[2];
                stats[8] = stats[3] + spentPoints[3];
                stats[9] = stats[4] + spentPoints[4];
                for (int i = 5; i < 10; i++) {
                    // Each new value is capped at 999.
                    if (stats[i] > 999) {
                        stats[i] = 999;
                    }
                }
                for (int i = 0; i < 5; i++) {
                    if (i == vars[20]) {
                        drawHighlight(24, y, 128);
                        drawArrow(20, y + 4, 2);
                        drawArrow(148, y + 4, 3);
                    }
                    setColor(-1);
                    if (stats[i + 5] > stats[i]) {
                        setColor(65280);
                    }
                    drawTextRight(152, y, Integer.toString(stats[i + 5]));
                    y += 20;
                }
                setColor(-1);
                // Stat labels start 100 pixels above y, at the first stat row.
                drawTextList(24, y - 100, loadVar(50));
                setColor(-1);
                y += 4;
                drawText("点数", 24, y);
                drawTextRight(152, y, (vars[26] - vars[27]) + "/" + vars[26]);
                if (vars[27] == vars[26]) {
                    setSoftKeys(1, 0);
                } else {
                    setSoftKeys(0, 0);
                }
                drawStatusBar();
                switch (menuAction) {
                    case 1:
                        if (vars[20] > 0) {
                            vars[20]--;
                        }
                        break;
                    case 2:
                        if (vars[20] < 4) {
                            vars[20]++;
                        }
                        break;
                    case 3:
                        if (spentPoints[vars[20]] > 0) {
                            spentPoints[vars[20]]--;
                            vars[27]--;
                        }
                        break;
                    case 4:
                        if (vars[27] < vars[26]) {
                            vars[27]++;
                            spentPoints[vars[20]]++;
                        }
                        break;
                    case 5:
                        if (vars[27] == vars[26]) {
                            for (int i = 0; i < 5; i++) {
                                // The new values replace unit fields 3 to 7.
                                setUnitValue(vars[21], fields[i], stats[i + 5]);
                            }
                            popScene();
                            if (learnedSpell) {
                                resultText = "学会新法术";
                                vars[64] = 10;
                                pushScene(41);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 55: {
                // the password stores the party's total worth as gold
                int worth = 0;
                int entry;
                for (int i = 0; i < 83 && (entry = getItemSlot(i)) != 0; i++) {
                    worth += (0xffff & getItemStat(entry & 0xff, 1)) * (entry >> 8 & 0xff);
                }
                // The four units' equipped items add their price too.
                for (int i = 0; i < 4; i++) {
                    for (int slot = 0; slot < 4; slot++) {
                        int item = getUnitDatum(i, 12 + slot);
                        if (item > 0) {
                            worth += getItemStat(item, 1);
                        }
                    }
                }
                int total = worth + vars[5];
                // Capped at 9999999, as addGold caps gold.
                if (total > 9999999) {
                    total = 9999999;
                }
                // Scene 56 waits under the password dialog; when the dialog closes it unwinds to
                // the title menu.
                sceneId = 56;
                pushScene(54);
                passwordDialog.showPassword(makePassword(total));
                break;
            }
            case 56:
                unwindTo(31);
                break;
            default:
                // Unknown scenes, such as 12345 after an error, show the error text.
                graphics.setColor(-1);
                graphics.fillRect(0, 0, 176, 176);
                graphics.setColor(0);
                graphics.drawString(errorMessage, 0, 0, 0);
                break;
        }
        // End of frame: the action is used up, and a pending release stops a held direction.
        menuAction = 0;
        pendingKey = 0;
        if (releasePending) {
            pressedAction = 0;
            releasePending = false;
        }
        g = null;
        directGraphics = null;
    }

    public final void popScene() {
        // Restores the scene saved by the matching pushScene.
        sceneId = sceneStack[stackTop];
        stackTop--;
    }

    private final void unwindTo(int scene) {
        // Pops until the given scene is current; that scene must be on the stack.
        while (sceneId != scene) {
            popScene();
        }
    }

    // negative ids refer to the current map's text bank
    final String getText(int id) {
        // A text record is a length char followed by the chars; length 0 and id 0 give null.
        if (id < 0) {
            int pos = textOffsets[-id];
            if (textBank[pos] > '\0') {
                return new String(textBank, pos + 1, textBank[pos]);
            }
        } else if (id > 0 && data[id] > '\0') {
            return new String(data, id + 1, data[id]);
        }
        return null;
    }

    private final void pushScene(int scene) {
        // Saves the current scene and switches; entering a list scene resets that list's selection
        // and scroll to the top.
        stackTop++;
        sceneStack[stackTop] = sceneId;
        sceneId = scene;
        int list = -1;
        switch (scene) {
            case 7:
                list = 4;
                break;
            case 9:
            case 21:
            case 47:
                list = 1;
                break;
            case 10:
            case 22:
                list = 2;
                break;
            case 32:
            case 44:
                list = 3;
                break;
            case 45:
                list = 0;
                break;
            default:
                break;
        }
        if (list >= 0) {
            listState[list][1] = 0;
            listState[list][0] = 0;
        }
    }

    private final int decodeBase32(char[] chars, int pos, int count) {
        // Case is ignored; a symbol not in the alphabet counts as 0.
        int value = 0;
        for (int i = 0; i < count; i++) {
            int digit = 0;
            char c = chars[pos];
            if (c >= 'A' && c <= 'Z') {
                c = (char) (c + 'a' - 'A');
            }
            for (int n = 0; n < 32; n++) {
                if (alphabet[n] == c) {
                    digit = n;
                    break;
                }
            }
            value |= (digit & 0x1f) << i * 5;
            pos++;
        }
        return value;
    }

    private final short readShort(InputStream in) throws IOException {
        // Little-endian 16-bit value, returned signed.
        return (short) ((in.read() & 0xFF) | (in.read() << 8 & 0xFF00));
    }

    /**
     * Copies initialState back into the save ranges, restores the interpreter registers, and
     * resets the map, party size and triggers. It must walk the same table initGame used so the
     * positions line up.
     */
    private final void resetGameState(int table) {
        char rangeCount = data[table];
        table++;
        int pos = 0;
        for (int i = 0; i < rangeCount; i++) {
            char start = data[table];
            char length = data[table + 1];
            for (int n = 0; n < length; n++) {
                data[start + n] = initialState[pos];
                pos++;
            }
            table += 2;
        }
        callSp = initialState[pos];
        localCount = initialState[pos + 1];
        scriptPc = initialState[pos + 2];
        valueSp = initialState[pos + 3];
        // Map 1 and a party of one.
        storeVar(34, 1);
        storeVar(32, 0);
        storeVar(10, 1);
        triggers = null;
        vars[63] = 0;
        triggerLock = false;
        // Script variable 30 set to nonzero turns triggers off.
        storeVar(30, 0);
        // Gold lives outside the data; load and password set their own.
        vars[5] = 0;
    }

    // each actor entry is 5 chars: palette and sprite, name, direction and flags, position, script
    private final void spawnActors(int list) {
        char count = data[list];
        list++;
        for (int n = 0; n < count; n++) {
            int actor = actorCount;
            // The high byte of the first char is the sprite and the low byte the palette block,
            // stored times 16.
            int sprite = highByte(data[list]);
            byte[] widths = {0, 16, 16, 32};
            byte[] heights = {0, 16, 32, 16};
            byte kind = spriteKind[sprite];
            actorW[actor] = widths[kind];
            actorH[actor] = heights[kind];
            actorSprite[actor] = (byte) sprite;
            actorState[2][actor] = (data[list] & 0xff) << 4;
            actorState[3][actor] = (short) data[list + 1];
            actorDir[actor] = (byte) (data[list + 2] & 0xff);
            actorState[5][actor] = 0;
            actorState[6][actor] = 0;
            setAction(actor, 0);
            setAnimFrame(actor, 0);
            actorState[8][actor] = 1;
            actorState[0][actor] = highByte(data[list + 2]);
            // Position bytes are signed tile coordinates; actor x and y are pixels with y at the
            // feet, so the cell is found from y - 1.
            actorX[actor] = (byte) data[list + 3] << 4;
            actorY[actor] = (byte) (data[list + 3] >> 8) << 4;
            // The layer comes from the cell the feet stand in; 0 becomes layer 1.
            actorState[9][actor] = cellLayers[(actorY[actor] - 1 >> 4) * mapW + (actorX[actor] >> 4)];
            if (actorState[9][actor] == 0) {
                actorState[9][actor] = 1;
            }
            actorState[4][actor] = data[list + 4] & 0xffff;
            actorEffect[actor] = 0;
            actorEffectFrame[actor] = 0;
            actorOrder[actor] = actor;
            actorCount++;
            list += 5;
            // After a load the first spawned actor, the player, moves to the saved spot and the
            // camera follows it.
            if (hasSavedPos && actor == 1) {
                actorX[1] = vars[36];
                actorY[1] = vars[37];
                storeVar(37, 1);
                updateCamera();
                hasSavedPos = false;
            }
        }
    }

    // each trigger is 7 ints: direction, kind, left, top, right, bottom, script
    private final void checkTriggers() {
        // Scanned last to first; the first whose direction fits (0 any) and whose area holds the
        // player's tile fires. Kinds 1 and 2 set the right soft key to label 6 and fire only on
        // action 6.
        if (!triggerLock && loadVar(30) == 0) {
            int tileX = actorX[1] >> 4;
            int tileY = actorY[1] - 1 >> 4;
            byte dir = actorDir[1];
            for (int t = (vars[63] - 1) * 7; t >= 0; t -= 7) {
                if ((triggers[t + 0] == 0 || triggers[t + 0] == dir) && tileX >= triggers[t + 2] && tileX <= triggers[t + 4]
                        && tileY >= triggers[t + 3] && tileY <= triggers[t + 5]) {
                    int fire = 1;
                    if (triggers[t + 1] == 1) {
                        storeVar(3, 6);
                        if (menuAction != 6) {
                            fire = 0;
                        }
                    } else if (triggers[t + 1] == 2) {
                        storeVar(3, 6);
                        if (menuAction != 6) {
                            fire = 0;
                        }
                    }
                    if (fire != 0) {
                        // Flags 1 locks triggers until the script returns.
                        callScript(triggers[t + 6], 1, 0, scriptPc);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Bubble over an actor, growing through three sizes and rising; it stays on the last size.
     */
    private void drawActorEffect(int actor, int x, int y) {
        short[] scales = {85, 170, 256};
        byte[] rises = {2, 6, 10};
        short effect = actorEffect[actor];
        if (effect != 0) {
            byte frame = actorEffectFrame[actor];
            drawSprite(effect, 160, x + 2, y - rises[frame], 0, scales[frame]);
            if (frame < 2) {
                actorEffectFrame[actor]++;
            }
        }
    }

    /**
     * Draws ground tiles, layer 1 actors, overlay tiles, then layer 2 actors, so layer 1 actors
     * pass under overlays. The battle view clips to 112 pixels. Script variable 20 equal to 0
     * draws nothing.
     */
    private final void drawMap(boolean battleView, boolean withActors) {
        if (loadVar(20) == 0) {
            return;
        }
        int height;
        if (battleView) {
            g.setClip(0, 0, 176, 112);
            height = 128;
        } else {
            g.setClip(0, 0, 176, 176);
            height = 192;
        }
        int firstCol = camX >> 4;
        int row = camY >> 4;
        int offsetX = -(camX & 0xf);
        int offsetY = -(camY & 0xf);
        int cellCount = mapW * mapH;
        setColor(0);
        for (int y = 0; y < height; y += 16) {
            int index = row * mapW + firstCol;
            // Twelve columns of 16 pixels cover the 176-pixel view plus a partial tile.
            for (int x = 0; x < 192; x += 16) {
                if (index >= 0 && index < cellCount) {
                    int tile = groundTiles[index];
                    // Ground ids above 128 are not drawn.
                    if (tile <= 128) {
                        // tile 128 is the animated water tile
                        if (tile == 128) {
                            directGraphics.drawPixels(mapTilePixels[128 + waterFrame], false, 0, 16, offsetX + x, offsetY + y,
                                    16, 16, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        } else if (tile != 0) {
                            directGraphics.drawPixels(mapTilePixels[tile], false, 0, 16, offsetX + x, offsetY + y, 16, 16,
                                    groundTransforms[index], DirectGraphics.TYPE_USHORT_4444_ARGB);
                        } else {
                            // Tile 0 and cells off the map are filled black.
                            g.fillRect(x + offsetX, y + offsetY, 16, 16);
                        }
                    }
                } else {
                    g.fillRect(x + offsetX, y + offsetY, 16, 16);
                }
                index++;
            }
            row++;
        }
        if (withActors) {
            drawActors(1);
        }
        int overRow = camY >> 4;
        for (int y = 0; y < height; y += 16) {
            int index = overRow * mapW + firstCol;
            for (int x = 0; x < 192; x += 16) {
                int tile;
                // Overlay ids 1 to 129 are drawn with transparency.
                if (index >= 0 && index < cellCount && (tile = overTiles[index]) != 0 && tile < 130) {
                    directGraphics.drawPixels(mapTilePixels[tile], true, 0, 16, offsetX + x, offsetY + y, 16, 16,
                            overTransforms[index], DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
                index++;
            }
            overRow++;
        }
        if (withActors) {
            drawActors(2);
        }
    }

    /**
     * The layer 1 call sorts; the layer 2 call reuses that order.
     */
    private final void drawActors(int layer) {
        int swapped = 1;
        if (layer == 1) {
            // sort actors by y so that lower ones are drawn on top
            int end = actorCount - 1;
            while (swapped != 0) {
                swapped = 0;
                // Bubble sort from index 1, since actor 0 is never drawn.
                for (int i = 1; i < end; i++) {
                    int current = actorOrder[i];
                    int next = actorOrder[i + 1];
                    if (actorY[current] > actorY[next]) {
                        swapped = 1;
                        int swap = actorOrder[i];
                        actorOrder[i] = actorOrder[i + 1];
                        actorOrder[i + 1] = swap;
                    }
                }
                end--;
            }
        }
        for (int i = 1; i < actorCount; i++) {
            if (actorState[9][actorOrder[i]] == layer) {
                drawActor(actorOrder[i]);
            }
        }
    }

    // returns the visible actor next to the given one in a direction, or 0
    private final int findActorAt(int actor, int dir) {
        // Only visible actors on the same layer count. Up and down need an exact 16-pixel gap in y
        // and overlapping x spans; left and right need exact adjacency in x and overlapping rows.
        int[] layers = actorState[9];
        switch (dir) {
            case 1:
                for (int other = 1; other < actorCount; other++) {
                    if (other != actor && actorState[8][other] != 0 && layers[other] == layers[actor]
                            && actorX[actor] < actorX[other] + actorW[other] && actorX[actor] + actorW[actor] > actorX[other]
                            && actorY[actor] - 16 == actorY[other]) {
                        return other;
                    }
                }
                break;
            case 2:
                for (int other = 1; other < actorCount; other++) {
                    if (other != actor && actorState[8][other] != 0 && layers[other] == layers[actor]
                            && actorX[actor] < actorX[other] + actorW[other] && actorX[actor] + actorW[actor] > actorX[other]
                            && actorY[actor] == actorY[other] - 16) {
                        return other;
                    }
                }
                break;
            case 3:
                for (int other = 1; other < actorCount; other++) {
                    if (other != actor && actorState[8][other] != 0 && layers[other] == layers[actor]
                            && actorY[actor] - 16 < actorY[other] && actorY[actor] > actorY[other] - 16
                            && actorX[actor] == actorX[other] + actorW[other]) {
                        return other;
                    }
                }
                break;
            case 4:
                for (int other = 1; other < actorCount; other++) {
                    if (other != actor && actorState[8][other] != 0 && layers[other] == layers[actor]
                            && actorY[actor] - 16 < actorY[other] && actorY[actor] > actorY[other] - 16
                            && actorX[actor] + actorW[actor] == actorX[other]) {
                        return other;
                    }
                }
                break;
            default:
                break;
        }
        return 0;
    }

    private final boolean isWalkable(int x, int y, int layer) {
        // Off the map is blocked; layer 1 tests the ground tile and layer 2 the overlay tile.
        int col = x >> 4;
        int row = y >> 4;
        if (col >= 0 && row >= 0 && col < mapW && row < mapH) {
            if (layer == 1) {
                if ((tileAttributes[groundTiles[row * mapW + col]] & 1) != 0) {
                    return true;
                }
                return false;
            }
            if ((tileAttributes[overTiles[row * mapW + col]] & 1) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Map entries are five chars from the table at script variable 31, maps numbered from 1, and
     * char 1 points at the triggers. Each trigger is four chars: left and top, right and bottom as
     * low and high bytes, direction and kind, script.
     */
    private final void loadTriggers(int map) {
        triggers = null;
        int pos = data[loadVar(31) + (map - 1) * 5 + 1];
        vars[63] = data[pos];
        pos++;
        if (vars[63] > 0) {
            triggers = new int[vars[63] * 7];
            int t = 0;
            for (int n = 0; n < vars[63]; n++) {
                triggers[t + 0] = data[pos + 2] & 0xff;
                triggers[t + 2] = data[pos] & 0xff;
                triggers[t + 4] = data[pos + 1] & 0xff;
                triggers[t + 3] = highByte(data[pos]);
                triggers[t + 5] = highByte(data[pos + 1]);
                triggers[t + 6] = data[pos + 3];
                triggers[t + 1] = highByte(data[pos + 2]);
                t += 7;
                pos += 4;
            }
        }
    }

    /**
     * Map data: width, height, two skipped bytes, ground cells (tile, attribute), overlay cells,
     * then packed layers. The attribute's low nibble picks the tile's palette block and its high
     * nibble its transform.
     */
    private final void readMap(InputStream in, int[] paletteOffsets) throws Exception {
        mapW = in.read() & 0xff;
        mapH = in.read() & 0xff;
        in.read();
        in.read();
        for (int i = 0; i < paletteOffsets.length; i++) {
            paletteOffsets[i] = -1;
        }
        for (int i = 0; i < mapW * mapH; i++) {
            int tile = in.read() & 0xff;
            groundTiles[i] = tile;
            int attr = in.read() & 0xff;
            if (tile <= 128) {
                // A tile used in several cells keeps the palette of the last cell read.
                paletteOffsets[tile] = (attr & 0xf) << 4;
            }
            groundTransforms[i] = tileTransforms[attr >> 4];
        }
        for (int i = 0; i < mapW * mapH; i++) {
            int tile = in.read() & 0xff;
            overTiles[i] = tile;
            int attr = in.read() & 0xff;
            if (tile <= 128) {
                paletteOffsets[tile] = (attr & 0xf) << 4;
            }
            overTransforms[i] = tileTransforms[attr >> 4];
        }
        // four 2-bit layer values per byte
        for (int i = 0; i < mapW * mapH; i += 4) {
            // The map size must be a multiple of four cells for this unpacking.
            byte packed = (byte) in.read();
            cellLayers[i] = (byte) (packed & 3);
            int rest = packed >> 2;
            cellLayers[i + 1] = (byte) (rest & 3);
            int rest2 = rest >> 2;
            cellLayers[i + 2] = (byte) (rest2 & 3);
            cellLayers[i + 3] = (byte) (rest2 >> 2 & 3);
        }
    }

    private final void loadPalette(int target, int index) throws Exception {
        short[] palette;
        // 256 little-endian 4444 values, 512 bytes per palette; alpha is forced to full.
        if (target == 0) {
            palette = mapPalette;
        } else {
            palette = spritePalette;
        }
        InputStream in = getClass().getResourceAsStream("/p");
        in.skip(index * 512);
        for (int i = 0; i < 256; i++) {
            palette[i] = (short) (readShort(in) | 0xf000);
        }
        in.close();
    }

    /**
     * Reads a map from its blob, then its text bank, triggers and tile images, and pushes 1 for
     * the script that asked for the load.
     */
    private final boolean loadMap(int map) throws Exception {
        showProgress(0);
        int[] paletteOffsets = new int[129];
        showProgress(5);
        InputStream in = new ByteArrayInputStream(mapBlobs[mapIds[map - 1] - 1]);
        in.skip(mapOffsets[map - 1]);
        readMap(in, paletteOffsets);
        showProgress(30);
        short textCount = readShort(in);
        // A map with no texts keeps the previous text bank.
        if (textCount > 0) {
            // Resets layoutText's cache, since negative ids now mean different texts.
            vars[52] = 0;
            textOffsets = new int[textCount];
            textBank = new char[readShort(in)];
            for (int i = 0; i < textCount; i++) {
                textOffsets[i] = readShort(in) & 0xffff;
            }
            for (int i = 0; i < textBank.length; i++) {
                textBank[i] = (char) readShort(in);
            }
        }
        showProgress(55);
        // Triggers come from the map number in script variable 34, not from the argument.
        loadTriggers(loadVar(34));
        showProgress(60);
        in.close();
        loadTileSet(0, paletteOffsets);
        showProgress(100);
        pushValue((short) 1);
        return true;
    }

    /**
     * Decodes only the tiles the map uses, those given a palette offset; tiles 128 and up share
     * the offset of 128. Unused tiles stay null. Then reads 130 tile attributes.
     */
    private final void loadTileSet(int set, int[] paletteOffsets) throws Exception {
        InputStream in = new ByteArrayInputStream(tileSetData);
        int count = in.read() & 0xff;
        mapTilePixels = new short[count][];
        for (int tile = 0; tile < count; tile++) {
            int offset = tile > 127 ? paletteOffsets[128] : paletteOffsets[tile];
            if (tile > 0 && offset >= 0) {
                short[] pixels = new short[256];
                for (int p = 0; p < 256; p += 2) {
                    byte packed = (byte) in.read();
                    int low = packed & 0xf;
                    pixels[p] = low == 0 ? (short) 0 : mapPalette[low + offset];
                    int high = packed >> 4 & 0xf;
                    pixels[p + 1] = high == 0 ? (short) 0 : mapPalette[high + offset];
                }
                mapTilePixels[tile] = pixels;
            } else {
                in.skip(128L);
                mapTilePixels[tile] = null;
            }
        }
        for (int i = 0; i < 130; i++) {
            tileAttributes[i] = (byte) in.read();
        }
        in.close();
    }

    private final void nextAnimFrame(int actor) {
        // Loops over the current animation list.
        int frame = actorState[7][actor];
        if (frame >= actorAnim[actor].length - 1) {
            frame = 0;
        } else {
            frame++;
        }
        setAnimFrame(actor, frame);
    }

    /**
     * Checks two points of the leading edge against the tiles, then other actors. For the player,
     * when one point is blocked and the actor is 4 pixels off the grid toward the free side, a
     * 4-pixel dodge is set so the step can slide round the corner.
     */
    private final boolean canMove(int actor, int dir) {
        int offset = 0;
        int layer = actorState[9][actor];
        boolean first = false;
        boolean second = false;
        if (dir == 1) {
            int y = actorY[actor] - 16 - 1;
            first = isWalkable(actorX[actor], y, layer);
            second = isWalkable(actorX[actor] + actorW[actor] - 1, y, layer);
            offset = actorX[actor] & 0xf;
        } else if (dir == 2) {
            first = isWalkable(actorX[actor], actorY[actor], layer);
            second = isWalkable(actorX[actor] + actorW[actor] - 1, actorY[actor], layer);
            offset = actorX[actor] & 0xf;
        } else if (dir == 3) {
            int x = actorX[actor] - 1;
            first = isWalkable(x, actorY[actor] - 16, layer);
            second = isWalkable(x, actorY[actor] - 1, layer);
            offset = actorY[actor] - 16 & 0xf;
        } else if (dir == 4) {
            int x = actorX[actor] + actorW[actor];
            first = isWalkable(x, actorY[actor] - 16, layer);
            second = isWalkable(x, actorY[actor] - 1, layer);
            offset = actorY[actor] - 16 & 0xf;
        }
        // Other actors need both points free.
        if (actor != 1) {
            if (!first || !second) {
                return false;
            }
        } else {
            dodgeX = 0;
            dodgeY = 0;
            // the player slides around a corner when only half blocked
            if (!first || !second) {
                if (offset == 4 && first) {
                    if (dir != 1 && dir != 2) {
                        dodgeY = -4;
                    } else {
                        dodgeX = -4;
                    }
                } else {
                    if (offset != 12 || !second) {
                        return false;
                    }
                    if (dir != 1 && dir != 2) {
                        dodgeY = 4;
                    } else {
                        dodgeX = 4;
                    }
                }
            }
        }
        // Another visible actor directly ahead also blocks.
        if (findActorAt(actor, dir) == 0) {
            return true;
        }
        return false;
    }

    private final void drawActor(int actor) {
        if (actorState[8][actor] != 0) {
            int frame = actorState[1][actor];
            byte sprite = actorSprite[actor];
            int transform = spriteTransforms[sprite][frame];
            int palette = actorState[2][actor];
            int x = actorX[actor] - camX;
            int y = actorY[actor] - camY;
            drawSprite(spriteTiles[sprite][frame] & 0x3ff, palette, x, y - 16, transform, 256);
            switch (spriteKind[sprite]) {
                case 2: {
                    int overlayTransform = spriteOverlayTransforms[sprite][frame];
                    drawSprite(spriteOverlayTiles[sprite][frame] & 0x3ff, palette, x, y - 32, overlayTransform, 256);
                    drawActorEffect(actor, x, y - 32);
                    return;
                }
                case 3: {
                    int overlayTransform = spriteOverlayTransforms[sprite][frame];
                    drawSprite(spriteOverlayTiles[sprite][frame] & 0x3ff, palette, x + 16, y - 16, overlayTransform, 256);
                    break;
                }
                default:
                    break;
            }
            drawActorEffect(actor, x, y - 16);
        }
    }

    private final void dequeueMove(int actor) {
        // Drops the head move and moves the head one four-int record on, wrapping at 16.
        if (actorState[6][actor] > 0) {
            actorState[6][actor]--;
            actorState[5][actor] += 4;
            if (actorState[5][actor] >= 16) {
                actorState[5][actor] -= 16;
            }
        }
    }

    // ring buffer of up to four moves: duration, command, two arguments
    private final void queueMove(int actor, int duration, int command, int arg1, int arg2) {
        // Ignored when four moves are waiting; positions wrap in the 16-int buffer.
        int queued = actorState[6][actor];
        int[] queue = actorMoves[actor];
        if (queued >= 4) {
            return;
        }
        int pos = actorState[5][actor] + queued * 4;
        if (pos >= 16) {
            pos -= 16;
        }
        queue[pos] = duration;
        queue[pos + 1] = command;
        queue[pos + 2] = arg1;
        queue[pos + 3] = arg2;
        actorState[6][actor] = queued + 1;
    }

    private void updateCamera() {
        // Actor 0 follows the actor in script variable 37 when set. The view keeps it 80 pixels
        // from the left and 112 from the top, clamped at map edges: x 300 on a 40-tile map gives
        // camX 220.
        int followed = loadVar(37);
        if (followed != 0) {
            actorX[0] = actorX[followed];
            actorY[0] = actorY[followed];
        }
        if (actorX[0] <= 80) {
            camX = 0;
        } else if (actorX[0] >= (mapW << 4) - 96) {
            camX = mapW * 16 - 176;
        } else {
            camX = actorX[0] - 80;
        }
        if (actorY[0] <= 112) {
            camY = 0;
            return;
        }
        if (actorY[0] >= (mapH << 4) - 64) {
            camY = (mapH << 4) - 176;
            return;
        }
        camY = actorY[0] - 112;
    }

    private final void setAnimFrame(int actor, int frame) {
        // Also sets the sprite frame shown.
        actorState[7][actor] = frame;
        actorState[1][actor] = actorAnim[actor][frame];
    }

    private void setAction(int actor, int action) {
        // Directions 1 to 4 index the action's frame lists.
        actorState[10][actor] = action;
        setAnimation(actor, actionFrames[action][actorDir[actor] - 1]);
    }

    private final void setAnimation(int actor, int[] frames) {
        // Restarts only when the list changes, so repeated calls keep the animation going.
        if (actorAnim[actor] != frames) {
            actorAnim[actor] = frames;
            setAnimFrame(actor, 0);
        }
    }

    /**
     * Each frame: takes the layer from the cell, and when no move is queued reads player input or
     * runs a simple behavior.
     */
    private final void thinkActor(int actor) {
        // steps[dir] is the x step and steps[dir + 4] the y step, 4 pixels a frame: up is (0, -4),
        // so a tile takes four frames.
        int[] steps = {0, 0, 0, -4, 4, -4, 4, 0, 0};
        byte layer = cellLayers[(actorY[actor] - 1 >> 4) * mapW + (actorX[actor] >> 4)];
        if (layer > 0) {
            actorState[9][actor] = layer;
        }
        if (actorState[6][actor] <= 0) {
            // Script variable 42 set locks player input.
            if (actor == 1 && loadVar(42) == 0) {
                switch (pressedAction) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        if (actorDir[actor] != pressedAction) {
                            actorDir[actor] = (byte) pressedAction;
                        }
                        if (canMove(actor, pressedAction)) {
                            if (dodgeX != 0 || dodgeY != 0) {
                                // Dodge: a one-frame jump to the aligned tile, then the step.
                                queueMove(actor, 1, 7, actorX[actor] + dodgeX >> 4, actorY[actor] + dodgeY >> 4);
                            }
                            queueMove(actor, 1, 3, steps[pressedAction], steps[pressedAction + 4]);
                            break;
                        }
                        setAction(actor, 0);
                        break;
                    default:
                        setAction(actor, 0);
                        break;
                }
                // talk to the actor the player is facing
                int other;
                if (menuAction == 6 && (other = findActorAt(1, actorDir[1])) > 1) {
                    int script = actorState[4][other];
                    if (script > 0) {
                        // Behavior bit 1 turns the other actor to face the player.
                        if ((actorState[0][other] & 1) != 0) {
                            byte[] opposite = {0, 2, 1, 4, 3};
                            byte facing = opposite[actorDir[actor]];
                            byte own = actorDir[actor];
                            if (own != facing) {
                                actorDir[other] = facing;
                            }
                        }
                        setAction(other, 0);
                        callScript(script, 1, 0, scriptPc);
                    }
                }
                return;
            }
            byte dir = actorDir[actor];
            // Bits 1 to 6 pick the behavior.
            int behavior = actorState[0][actor] & 0x7e;
            if (behavior == 2) {
                // wandering actor
                int roll = random.nextInt();
                // A quarter of rolls stand still for up to 31 frames; otherwise the actor walks
                // ahead when it can, else turns at random on half of the rolls.
                if ((roll & 0xf) < 4) {
                    queueMove(actor, (roll & 0x1f0) >> 4, 5, 0, 0);
                } else if ((roll & 0xf) <= 2) {
                    queueMove(actor, 1, 1, ((roll & 0x300) >> 8) + 1, 0);
                } else if (canMove(actor, dir)) {
                    queueMove(actor, 1, 3, steps[dir], steps[dir + 4]);
                } else if ((roll & 0xf000) >> 12 < 8) {
                    queueMove(actor, 1, 1, ((roll & 0x300) >> 8) + 1, 0);
                } else {
                    setAction(actor, 0);
                }
                return;
            }
            // Behavior 6 loops action 2 every other frame.
            if (behavior == 6) {
                setAction(actor, 2);
                if ((tick & 1) != 0) {
                    nextAnimFrame(actor);
                }
            }
        }
    }

    /**
     * Runs the head command for one frame: 1 turn, 2 and 5 stand, 3 step by (arg1, arg2), 6 set
     * visibility, 7 place at a tile, 8 show a bubble. The duration counts down and the move is
     * dropped at 0.
     */
    private final void runActorMove(int actor) {
        int[] queue = actorMoves[actor];
        if (actorState[6][actor] > 0) {
            nextAnimFrame(actor);
            int pos = actorState[5][actor];
            switch (queue[pos + 1]) {
                case 1:
                    actorDir[actor] = (byte) queue[pos + 2];
                    setAction(actor, actorState[10][actor]);
                    break;
                case 2:
                    setAction(actor, 0);
                    break;
                case 3:
                    setAction(actor, 1);
                    actorX[actor] += queue[pos + 2];
                    actorY[actor] += queue[pos + 3];
                    if (actor == 1) {
                        playerMoved = true;
                    }
                    break;
                case 5:
                    setAction(actor, 0);
                    break;
                case 6:
                    actorState[8][actor] = queue[pos + 2];
                    break;
                case 7:
                    actorX[actor] = (queue[pos + 2] & 0xff) * 16;
                    actorY[actor] = (queue[pos + 3] & 0xff) * 16;
                    break;
                case 8:
                    actorEffectFrame[actor] = 0;
                    actorEffect[actor] = (short) -queue[pos + 2];
                    break;
                default:
                    break;
            }
            queue[pos]--;
            if (queue[pos] <= 0) {
                dequeueMove(actor);
            }
        }
    }

    /**
     * Game thread: loads, then runs frames about 80 ms apart. Scene 54 pauses painting while the
     * password dialog is up, and a pending map load runs right after the frame that asked for it.
     */
    public final void run() {
        try {
            initGame();
            // Starts at the first splash for 20 frames.
            sceneId = 1;
            vars[19] = 20;
            while (running) {
                long start = System.currentTimeMillis();
                tick++;
                if (sceneId == 54) {
                    Thread.yield();
                    continue;
                }
                repaint();
                serviceRepaints();
                if (vars[57] >= 0) {
                    loadMap(vars[57]);
                    vars[57] = -1;
                    continue;
                }
                while (System.currentTimeMillis() - start < 80L) {
                    Thread.yield();
                }
            }
            MIDletApp.quit();
            return;
        } catch (Exception e) {
            // Any exception ends the loop and shows scene 12345 with the message.
            errorMessage = gameName + " " + sceneId + " " + e.toString();
            sceneId = 12345;
            repaint();
            serviceRepaints();
            return;
        }
    }

    /**
     * Writes the layout loadRecord reads. In a new store addRecord creates the first record, which
     * RMS numbers 1, so later saves overwrite record 1. Returns false when the store fails.
     */
    private final boolean saveRecord(int table) {
        int created = 0;
        try {
            RecordStore store;
            try {
                store = RecordStore.openRecordStore("s", false);
            } catch (RecordStoreNotFoundException e) {
                store = RecordStore.openRecordStore("s", true);
                created = 1;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: gold int, map short, party size byte, player x and y shorts, then each save
            // range as shorts.
            out.writeInt(vars[5]);
            out.writeShort(loadVar(32));
            out.writeByte(loadVar(10));
            out.writeShort(actorX[1]);
            out.writeShort(actorY[1]);
            char rangeCount = data[table];
            table++;
            for (int i = 0; i < rangeCount; i++) {
                char start = data[table];
                char length = data[table + 1];
                for (int n = 0; n < length; n++) {
                    out.writeShort(data[start + n]);
                }
                table += 2;
            }
            if (created != 0) {
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            } else {
                store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            }
            out.close();
            bytes.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private final void setColor(int color) {
        g.setColor(color);
    }

    private final void storeVar(int index, int value) {
        // Writes in the window at vars[65], as loadVar reads.
        data[vars[65] + index] = (char) value;
    }

    private void setUnitValue(int unit, int field, int value) {
        // Same layout as getUnitDatum.
        data[loadVar(8) + unit * 16 + field] = (char) value;
    }

    private void setItemSlot(int slot, int value) {
        data[loadVar(17) + slot] = (char) value;
    }

    private void setUnitSpell(int unit, int index, int value) {
        data[getUnitDatum(unit, 11) + index + 1] = (char) value;
    }

    private int getSpellStat(int spell, int field) {
        // Spells take five chars from the table at script variable 25: 0 name, 1 mp cost, 2 flags
        // and effect, 3 amount, 4 animation.
        return (short) data[loadVar(25) + spell * 5 + field];
    }

    /**
     * Draws vars[51] lines from first, centered vertically in the box and horizontally by the
     * widest line. '\f' plus a digit names the speaker (name line and portrait); '\b' plus a digit
     * sets the color.
     */
    private void drawTextPage(int first, int x, int y, boolean withScrollBar) {
        int lineY = y + (vars[55] - vars[51] * 20 >> 1);
        int lineX = x + (vars[54] == 0 ? 0 : vars[53] - vars[54] >> 1);
        for (int row = 0; row < vars[51] && first + row < vars[56]; row++) {
            int line = first + row;
            int length = lineLengths[line];
            if (length > 0) {
                int nameId = 0;
                int pos = lineStarts[line];
                while (true) {
                    char c = textSrc[pos];
                    if (c == '\f') {
                        // speaker marker followed by the speaking actor's digit
                        pos++;
                        // Speaker 0 hides the portrait.
                        int speaker = parseDigit((short) textSrc[pos]);
                        if (speaker <= 0) {
                            vars[47] = 0;
                        } else {
                            nameId = actorState[3][speaker];
                            vars[47] = spriteOverlayTiles[actorSprite[speaker]][0];
                            vars[48] = actorState[2][speaker];
                        }
                        length--;
                    } else {
                        if (c != '\b') {
                            if (nameId != 0) {
                                drawTextId(lineX, lineY, nameId);
                                break;
                            }
                            if (length > 0) {
                                g.drawChars(textSrc, pos, length, lineX, lineY, 0);
                            }
                            break;
                        }
                        // color marker followed by a color digit
                        pos++;
                        length--;
                        int color = textSrc[pos];
                        if (color >= '0' && color <= '9') {
                            color -= '0';
                        } else {
                            color = 0;
                        }
                        setColor(colorTable[color]);
                    }
                    pos++;
                    length--;
                }
            }
            lineY += 20;
        }
        if (withScrollBar) {
            drawScrollBar(x + vars[53], y, vars[55], vars[56], vars[51], first);
        }
    }

    // splits a text into lines that fit the width, starting a new page at each speaker
    private void layoutText(int textId, int width, int height) {
        if (vars[52] == textId) {
            return;
        }
        vars[52] = textId;
        vars[53] = width;
        vars[55] = height;
        vars[54] = 0;
        // Lines per page at 20 pixels each: height 60 gives 3.
        vars[51] = height / 20;
        int pos = textId;
        if (pos < 0) {
            textSrc = textBank;
            pos = textOffsets[-pos];
        } else {
            textSrc = data;
        }
        // The first char is the length, so the text ends there.
        int end = textSrc[pos] + pos + 1;
        pos++;
        vars[56] = 0;
        for (int i = 0; i < vars[51]; i++) {
            lineLengths[i] = 0;
        }
        nextLine:
        while (true) {
            int lineWidth = 0;
            int nameId = 0;
            lineStarts[vars[56]] = pos;
            while (true) {
                char c = textSrc[pos];
                if (c == '\f') {
                    // A speaker starts a fresh page: blank lines pad to the page end.
                    int onPage = vars[56] % vars[51];
                    if (onPage != 0) {
                        int n = 0;
                        while (n < vars[51] - onPage) {
                            lineLengths[vars[56]] = 0;
                            n++;
                            vars[56]++;
                        }
                        lineStarts[vars[56]] = pos;
                    }
                    pos++;
                    int speaker = parseDigit((short) textSrc[pos]);
                    nameId = speaker == 0 ? 0 : actorState[3][speaker];
                } else {
                    if (c != '\b') {
                        if (nameId != 0) {
                            // The name line keeps just the marker, which drawTextPage replaces by
                            // the speaker's name.
                            lineLengths[vars[56]] = (byte) (pos + 1 - lineStarts[vars[56]]);
                            vars[56]++;
                            break;
                        }
                        do {
                            char ch = textSrc[pos];
                            int charWidth = 0;
                            if (ch == '\n') {
                                lineLengths[vars[56]] = (byte) (pos - lineStarts[vars[56]]);
                                vars[56]++;
                                pos++;
                                continue nextLine;
                            }
                            if (ch == '\f') {
                                lineLengths[vars[56]] = (byte) (pos - lineStarts[vars[56]]);
                                vars[56]++;
                                continue nextLine;
                            }
                            if (ch == '\b') {
                                pos += 2;
                            } else {
                                charWidth = font.charWidth(ch);
                                lineWidth += charWidth;
                                pos++;
                            }
                            // On overflow the char that went over starts the next line; the widest
                            // width is kept in vars[54].
                            if (lineWidth > width) {
                                lineLengths[vars[56]] = (byte) (pos - lineStarts[vars[56]] - 1);
                                vars[56]++;
                                pos--;
                                int used = lineWidth - charWidth;
                                if (used > vars[54]) {
                                    vars[54] = used;
                                }
                                continue nextLine;
                            }
                            if (lineWidth == width) {
                                lineLengths[vars[56]] = (byte) (pos - lineStarts[vars[56]]);
                                vars[56]++;
                                if (lineWidth > vars[54]) {
                                    vars[54] = lineWidth;
                                }
                                continue nextLine;
                            }
                        } while (pos < end);
                        if (lineWidth > 0) {
                            lineLengths[vars[56]] = (byte) (pos - lineStarts[vars[56]]);
                            vars[56]++;
                        }
                        // Pads the last page with blank lines up to script variable 41.
                        int pageLines = loadVar(41);
                        int onPage = vars[56] % vars[51];
                        if (onPage != 0) {
                            for (; onPage < pageLines; onPage++) {
                                lineLengths[vars[56]] = 0;
                                vars[56]++;
                            }
                            return;
                        }
                        return;
                    }
                    pos++;
                }
                pos++;
            }
        }
    }

    /**
     * Adds each equipped item. Kind 0x100 adds to attack and sets the attack element, 0x300 to
     * defense and resistance, other kinds scale the field picked by the low nibble by amount/128.
     * A second pass applies field 5 bonuses: 0x1000 scales a field, otherwise flags go into field
     * 140.
     */
    private void applyEquipment(int slot, int unit) {
        for (int i = 0; i < 4; i++) {
            int item = getUnitDatum(unit, 12 + i);
            if (item != 0) {
                int effect = getItemStat(item, 2);
                if ((effect & 0xf00) == 0x100) {
                    unitStats[21 + slot] += getItemStat(item, 3);
                    unitStats[63 + slot] = effect & 0xf;
                } else if ((effect & 0xf00) == 0x300) {
                    unitStats[28 + slot] += getItemStat(item, 3);
                    unitStats[70 + slot] = effect & 0xf;
                } else {
                    int stat = slot + (effect & 0xf) * 7;
                    // Amount 32 on speed 20 adds 5.
                    unitStats[stat] += unitStats[stat] * (byte) getItemStat(item, 3) >> 7;
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            int item = getUnitDatum(unit, 12 + i);
            if (item != 0) {
                int bonus = getItemStat(item, 5);
                if ((bonus & 0xf000) == 0x1000) {
                    int stat = slot + ((bonus & 0xf00) >> 8) * 7;
                    unitStats[stat] += unitStats[stat] * (byte) (bonus & 0xff) >> 7;
                } else {
                    unitStats[140 + slot] |= bonus & 0xff;
                }
            }
        }
    }

    private void loadPartyUnit(int slot, int unit) {
        // Current hp and mp come from fields 0 and 1, so damage carries over between battles.
        unitStats[0 + slot] = unit;
        unitStats[21 + slot] = getUnitDatum(unit, 5);
        unitStats[28 + slot] = getUnitDatum(unit, 6) >> 1;
        unitStats[35 + slot] = getUnitDatum(unit, 7);
        unitStats[42 + slot] = getUnitDatum(unit, 7) >> 1;
        unitStats[49 + slot] = getUnitDatum(unit, 6);
        unitStats[56 + slot] = 0;
        unitStats[126 + slot] = getUnitDatum(unit, 3);
        unitStats[133 + slot] = getUnitDatum(unit, 4);
        unitStats[7 + slot] = getUnitDatum(unit, 0);
        unitStats[14 + slot] = getUnitDatum(unit, 1);
        unitStats[154 + slot] = getUnitDatum(unit, 9) << 16 | getUnitDatum(unit, 10) & 0xffff;
        unitStats[147 + slot] = expToLevel(unitStats[154 + slot]);
        int classes = getUnitDatum(unit, 8);
        unitStats[161 + slot] = classes & 0xf0;
        unitStats[168 + slot] = highByte(classes) & 0xf0;
        applyEquipment(slot, unit);
    }

    private void addGold(int amount) {
        // Keeps gold between 0 and 9999999.
        vars[5] += amount;
        if (vars[5] > 9999999) {
            vars[5] = 9999999;
            return;
        }
        if (vars[5] < 0) {
            vars[5] = 0;
        }
    }

    // each call frame holds: flags, value stack base, return address, local count
    private final void callScript(int entry, int flags, int locals, int returnPc) {
        // Entry 0 does nothing. The frame keeps the caller's stack top and local count, and the
        // callee starts with 0 locals.
        if (entry == 0) {
            return;
        }
        if (flags == 1) {
            triggerLock = true;
        }
        callSp += 4;
        callStack[callSp + 1] = valueSp;
        callStack[callSp + 3] = locals;
        callStack[callSp + 2] = returnPc;
        callStack[callSp + 0] = flags;
        localCount = 0;
        scriptPc = entry;
    }

    private final short readCodeShort(int pos) {
        // Little-endian signed 16-bit operand.
        return (short) (scriptCode[pos] & 0xff | scriptCode[pos + 1] << 8 & 0xff00);
    }

    private final int popValue() {
        // Values are kept as signed 16-bit.
        short value = (short) valueStack[valueSp];
        valueSp--;
        return value;
    }

    private final void pushValue(short value) {
        valueSp++;
        valueStack[valueSp] = value;
    }

    private int returnFromCall() {
        // Restores the pc and resets the stack to the saved top minus the saved local count.
        scriptPc = callStack[callSp + 2];
        valueSp = callStack[callSp + 1] - callStack[callSp + 3];
        int flags = callStack[callSp + 0];
        callSp -= 4;
        return flags;
    }

    // runs the bytecode interpreter until a script yields
    private void runScript() {
        int operand = 0;
        while (true) {
            byte op = scriptCode[scriptPc];
            switch (op) {
                // Binary ops pop the right operand and combine it into the new top.
                case 1:
                    operand = popValue();
                    valueStack[valueSp] += operand;
                    break;
                case 2:
                    operand = popValue();
                    valueStack[valueSp] -= operand;
                    break;
                case 3:
                    operand = popValue();
                    valueStack[valueSp] *= operand;
                    break;
                case 6:
                    operand = popValue();
                    valueStack[valueSp] &= operand;
                    break;
                case 7:
                    operand = popValue();
                    valueStack[valueSp] |= operand;
                    break;
                case 8:
                    operand = popValue();
                    valueStack[valueSp] ^= operand;
                    break;
                case 9:
                    valueStack[valueSp] = ~valueStack[valueSp];
                    break;
                case 10:
                    valueStack[valueSp] = -valueStack[valueSp];
                    break;
                case 11: {
                    int shift = popValue();
                    valueStack[valueSp] <<= shift;
                    break;
                }
                case 12: {
                    int shift = popValue();
                    valueStack[valueSp] >>= shift;
                    break;
                }
                case 13: {
                    int shift = popValue();
                    valueStack[valueSp] >>>= shift;
                    break;
                }
                // Opcode 14 reads a local relative to the frame's saved stack top; 15 stores one.
                case 14:
                    operand = callStack[callSp + 1] + popValue();
                    pushValue((short) valueStack[operand]);
                    break;
                case 15:
                    operand = callStack[callSp + 1] + popValue();
                    valueStack[operand] = popValue();
                    break;
                case 17:
                    // Opcode 17 pushes a 16-bit constant from the code.
                    pushValue(readCodeShort(scriptPc + 1));
                    scriptPc += 3;
                    continue;
                case 18:
                    // Opcodes 18 and 19 read and write data at an address from the stack.
                    pushValue((short) data[popValue()]);
                    break;
                case 19: {
                    int index = popValue();
                    data[index] = (char) popValue();
                    break;
                }
                case 22:
                    valueSp--;
                    break;
                case 23:
                    pushValue((short) valueStack[valueSp]);
                    break;
                case 24:
                    // Opcode 24 yields; the next runScript resumes after it.
                    scriptPc++;
                    return;
                case 25:
                    // Opcode 25 calls a native by a byte operand; true yields.
                    scriptPc++;
                    if (callNative(scriptCode[scriptPc] & 0xff)) {
                        scriptPc++;
                        return;
                    }
                    break;
                case 26:
                case 28: {
                    if (op == 26) {
                        // The return value has to come off before returnFromCall resets valueSp. It
                        // is pushed again onto the caller's stack afterwards.
                        operand = popValue();
                    }
                    int flags = returnFromCall();
                    if (op == 26) {
                        pushValue((short) operand);
                    }
                    if ((flags & 1) != 0) {
                        triggerLock = false;
                        return;
                    }
                    continue;
                }
                case 27:
                    // Opcode 27 calls a fixed address and 30 one from the stack.
                    callScript(readCodeShort(scriptPc + 1), 0, localCount, scriptPc + 3);
                    continue;
                case 30:
                    callScript(popValue(), 0, localCount, scriptPc + 1);
                    continue;
                case 31:
                    // Jumps are relative to the opcode's own address.
                    scriptPc += readCodeShort(scriptPc + 1);
                    continue;
                case 32:
                    if (popValue() != 0) {
                        scriptPc += readCodeShort(scriptPc + 1);
                        continue;
                    }
                    scriptPc += 3;
                    continue;
                case 33:
                    if (popValue() == 0) {
                        scriptPc += readCodeShort(scriptPc + 1);
                        continue;
                    }
                    scriptPc += 3;
                    continue;
                case 34:
                    if (popValue() > 0) {
                        scriptPc += readCodeShort(scriptPc + 1);
                        continue;
                    }
                    scriptPc += 3;
                    continue;
                case 35:
                    if (popValue() >= 0) {
                        scriptPc += readCodeShort(scriptPc + 1);
                        continue;
                    }
                    scriptPc += 3;
                    continue;
                case 36:
                    if (popValue() < 0) {
                        scriptPc += readCodeShort(scriptPc + 1);
                        continue;
                    }
                    scriptPc += 3;
                    continue;
                case 37:
                    if (popValue() <= 0) {
                        scriptPc += readCodeShort(scriptPc + 1);
                        continue;
                    }
                    scriptPc += 3;
                    continue;
                case 38: {
                    // jump table
                    int cases = scriptCode[scriptPc + 1] & 0xff;
                    // Offsets follow the count byte: value v uses the one at pc + 2 + 2v; values
                    // out of range skip the table.
                    int value = popValue();
                    if (value >= 0 && value < cases) {
                        scriptPc += readCodeShort(scriptPc + (1 + value << 1));
                        continue;
                    }
                    scriptPc += 2 + (cases << 1);
                    continue;
                }
                case 41:
                    // Opcode 41 sets the local count; 42 moves the stack top by a popped amount.
                    localCount = popValue();
                    break;
                case 42:
                    valueSp += popValue();
                    break;
                default:
                    // small constants, two-byte constants and short native calls
                    if (op < -96) {
                        // Bytes -128 to -97 push -16 to 15.
                        pushValue((short) (112 + op));
                        break;
                    }
                    if (op < 0) {
                        // Bytes -96 to -1 with a following byte push 16 + ((-1 - op) << 8 | next):
                        // -1 then 5 pushes 21.
                        pushValue((short) ((-1 - op << 8 | scriptCode[scriptPc + 1] & 0xff) + 16));
                        scriptPc += 2;
                        continue;
                    }
                    // Other bytes call native 127 - op: byte 100 calls native 27.
                    if (callNative(127 - op)) {
                        scriptPc++;
                        return;
                    }
                    break;
            }
            scriptPc++;
        }
    }

    // returns true when the script has to yield to the game loop
    private final boolean callNative(int id) {
        switch (id) {
            // Wait: the count drops once per frame by rewinding the pc so the native runs again.
            // Input is locked (variable 42) for the wait and the earlier lock state comes back at
            // the end.
            case 0: {
                int frames = popValue();
                if (vars[67] == 0) {
                    vars[67] = loadVar(42) != 0 ? 10 : 20;
                    storeVar(42, 1);
                }
                if (frames <= 0) {
                    storeVar(42, vars[67] == 10 ? 1 : 0);
                    vars[67] = 0;
                    break;
                }
                pushValue((short) (frames - 1));
                scriptPc--;
                return true;
            }
            case 1:
                popValue();
                break;
            case 2:
                // Opens the main menu on confirm, after refreshing the party's stats.
                if (menuAction == 5) {
                    for (int i = 0; i < loadVar(10); i++) {
                        loadPartyUnit(i, getPartyUnit(i));
                    }
                    vars[60] = 0;
                    pushScene(11);
                }
                break;
            case 3:
                // Removes every spawned actor.
                actorCount = 1;
                break;
            case 4:
                spawnActors(popValue());
                break;
            case 5:
                // Dialog text; the script resumes when scene 28 closes.
                vars[45] = popValue();
                vars[46] = 0;
                pushScene(28);
                return true;
            case 6:
                // Choice menu; the result is on the value stack when scene 32 pops.
                vars[35] = popValue();
                pushScene(32);
                return true;
            case 7:
                // vars[65] is the base for loadVar and storeVar. Every script variable
                // access after this goes through the new base.
                vars[65] = popValue();
                break;
            case 8: {
                // Target's high byte is the actor and low byte the duration; delta holds signed x
                // and y steps.
                int target = popValue();
                int delta = popValue();
                queueMove(highByte(target), target & 0xff, 3, (byte) (delta & 0xff), (byte) highByte(delta));
                break;
            }
            case 9: {
                int actor = popValue();
                int pos = popValue();
                // Places an actor at a signed tile position.
                queueMove(actor, 1, 7, (byte) (pos & 0xff), (byte) highByte(pos));
                break;
            }
            case 10: {
                int arg = popValue();
                // Sets an actor's visibility.
                queueMove(highByte(arg), 1, 6, arg & 0xff, 0);
                break;
            }
            case 11:
                popValue();
                break;
            case 12: {
                int arg = popValue();
                // Turns an actor to a direction.
                queueMove(highByte(arg), 1, 1, arg & 0xff, 0);
                break;
            }
            case 13: {
                int bit = popValue();
                // Pushes 1 when the flag bit is set in the flag words at script variable 36.
                pushValue((short) (testFlag(loadVar(36), bit) ? 1 : 0));
                break;
            }
            case 14: {
                int bit = popValue();
                // Sets or clears a flag bit.
                int on = popValue();
                int index = loadVar(36) + (bit >> 4);
                int shift = bit & 0xf;
                if (on != 0) {
                    data[index] |= 1 << shift;
                    break;
                }
                data[index] &= ~(1 << shift);
                break;
            }
            case 15:
                // Pops item first, then count; pushes 1 on success.
                if (removeItem(popValue(), popValue())) {
                    pushValue((short) 1);
                    break;
                }
                pushValue((short) 0);
                break;
            case 16:
                // Pops item first, then count.
                addItem(popValue(), popValue());
                break;
            case 17:
                pushScene(38);
                return true;
            case 18:
                // The map load runs in run after this frame.
                vars[57] = popValue();
                return true;
            case 19:
                // Fade in and out over four frames; variable 20 shows or hides the map.
                vars[34] = 4;
                storeVar(20, 1);
                pushScene(34);
                return true;
            case 20:
                vars[34] = 4;
                storeVar(20, 0);
                pushScene(35);
                return true;
            case 21: {
                // Opens the shop for the item list at the popped address, counting what is held of
                // each.
                vars[2] = 0;
                int list = popValue();
                vars[1] = list;
                char count = data[list++];
                shopOwned = new int[count];
                int i = 0;
                while (i < count) {
                    shopOwned[i] = findItemCount(data[list]);
                    i++;
                    list++;
                }
                pushScene(44);
                return true;
            }
            case 22: {
                int unit = popValue();
                int size = loadVar(10);
                // Appends the unit to the party list and grows the size.
                data[loadVar(11) + size] = (char) unit;
                storeVar(10, size + 1);
                break;
            }
            case 23: {
                int unit = popValue();
                int size = loadVar(10);
                // Removes matching entries by moving later ones down, then shrinks the size by
                // one.
                for (int i = 0; i < size; i++) {
                    if (getPartyUnit(i) == unit) {
                        for (int n = i; n < size - 1; n++) {
                            data[loadVar(11) + n] = data[loadVar(11) + n + 1];
                        }
                    }
                }
                storeVar(10, size - 1);
                break;
            }
            case 24:
                // Starts a battle with the formation at the popped address.
                startBattle(popValue());
                return true;
            case 25: {
                // random encounter check while walking
                short table = (short) data[loadVar(31) + (loadVar(32) - 1) * 5 + 2];
                // Checked only on even animation frames of the player. The table header's low byte
                // is the chance out of 256 and its high byte the entry count; each entry holds an
                // enemy id low and a cumulative threshold high. One to three enemies are picked.
                int formation = loadVar(33);
                if (table != 0 && (actorState[7][1] & 1) == 0) {
                    char header = data[table];
                    int roll = nextRandomByte();
                    if (vars[58] > 0) {
                        vars[58]--;
                    }
                    if (vars[58] <= 0 && playerMoved && roll < (header & 0xff)) {
                        for (int i = 0; i < 3; i++) {
                            data[formation + i] = '\0';
                        }
                        int count = (random.nextInt() & 3) + 1;
                        if (count > 3) {
                            count = 3;
                        }
                        for (int i = 0; i < count; i++) {
                            int pick = nextRandomByte();
                            for (int n = 1; n <= highByte(header); n++) {
                                char entry = data[table + n];
                                if (pick <= highByte(entry)) {
                                    data[formation + i] = (char) (entry & 0xff);
                                    break;
                                }
                            }
                        }
                        pushValue((short) 1);
                        break;
                    }
                }
                pushValue((short) 0);
                break;
            }
            case 26:
                // Text viewer: text id popped first, then the caption id.
                vars[23] = popValue();
                vars[22] = 0;
                title = getText(popValue());
                pushScene(29);
                return true;
            case 27:
                // Shows the map name banner for 10 frames.
                vars[68] = 10;
                break;
            case 28:
                // Password scene 55.
                pushScene(55);
                return true;
            default:
                break;
        }
        return false;
    }
}
