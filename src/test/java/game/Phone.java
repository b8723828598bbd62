package game;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Boots the MIDlet headless in this JVM, the way the phone starts it, and presses keys on its
 * canvas frame by frame. Private game state is read by reflection, only to observe it.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CONFIRM = -6, BACK = -7, FIVE = '5';

    final GameCanvas game;

    private Phone(GameCanvas game) {
        this.game = game;
    }

    static Phone boot() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "game.MIDletApp"});
        for (int i = 0; i < 200; i++) {
            if (MIDletApp.midlet != null && Display.getDisplay(MIDletApp.midlet).getCurrent() instanceof GameCanvas) {
                return new Phone((GameCanvas) Display.getDisplay(MIDletApp.midlet).getCurrent());
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not show its canvas");
    }

    Object get(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int[] ints(String name) {
        return (int[]) get(name);
    }

    int scene() {
        return (Integer) get("sceneId");
    }

    /** A script variable: the table at vars[65], as loadVar reads it. */
    int var(int index) {
        return ((char[]) get("data"))[ints("vars")[65] + index];
    }

    /** How many of an item the inventory (var 17) holds. */
    int held(int item) {
        char[] data = (char[]) get("data");
        int bag = var(17);
        for (int i = 0; i < 83 && data[bag + i] != 0; i++) {
            if ((data[bag + i] & 0xff) == item) {
                return data[bag + i] >> 8;
            }
        }
        return 0;
    }

    /** Waits until n more frames have been painted in full. */
    void frames(int n) throws InterruptedException {
        int end = (Integer) get("tick") + n + 1;
        for (int i = 0; i < n * 50 + 100 && (Integer) get("tick") < end; i++) {
            Thread.sleep(10);
        }
    }

    interface Check {
        boolean holds();
    }

    /** Lets frames pass until the check holds, at most maxFrames of them. */
    void until(String what, int maxFrames, Check check) throws InterruptedException {
        for (int i = 0; i < maxFrames; i++) {
            if (check.holds()) {
                return;
            }
            frames(1);
        }
        if (!check.holds()) {
            throw new AssertionError("not reached in " + maxFrames + " frames: " + what + " (scene " + scene() + ")");
        }
    }

    /** Steps that way in the forest until the check holds, running from any slimes that come. */
    void stepsRunning(int key, Check done) throws InterruptedException {
        for (int i = 0; i < 40 && !done.holds(); i++) {
            press(key);
            while (partyTurn()) {
                command(4);
            }
        }
    }

    /** A key pressed and released, taken by the next frame. */
    void press(int key) throws InterruptedException {
        game.keyPressed(key);
        game.keyReleased(key);
        for (int i = 0; i < 100 && GameCanvas.pendingKey != 0; i++) {
            Thread.sleep(10);
        }
        frames(1);
    }

    void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** The RGB of a screen pixel, in the game's coordinates (the canvas is drawn 16 pixels down). */
    int pixel(int x, int y) {
        // paint draws straight into this image, so it is read between frames
        synchronized (game) {
            J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            return ((BufferedImage) screen.getImage()).getRGB(x, y + 16) & 0xffffff;
        }
    }

    /** From the start to the title menu, skipping the second logo with a key. */
    static Phone titleMenu() throws Exception {
        Phone phone = boot();
        phone.until("the first logo", 200, () -> phone.scene() == 1);
        phone.press(CONFIRM);
        phone.until("the title", 50, () -> phone.scene() == 33);
        phone.press(FIVE);
        phone.until("the title menu", 50, () -> phone.scene() == 31);
        return phone;
    }

    /** New game from the title menu, on until the map is faded in and its name shows. */
    static Phone newGame() throws Exception {
        Phone phone = titleMenu();
        phone.titleRow(0);
        phone.until("the map faded in", 100, () -> phone.scene() == 3 && phone.ints("vars")[68] > 0);
        return phone;
    }

    int[] actorState(int row) {
        return ((int[][]) get("actorState"))[row];
    }

    /** The player's x and y: pixels, y at the bottom edge. */
    int x() {
        return ints("actorX")[1];
    }

    int y() {
        return ints("actorY")[1];
    }

    /** Steps (4 pixels a frame) until the player has gone tiles tiles that way. */
    void walk(int key, int tiles) throws InterruptedException {
        int dx = key == LEFT ? -16 : key == RIGHT ? 16 : 0;
        int dy = key == UP ? -16 : key == DOWN ? 16 : 0;
        int x = x() + dx * tiles;
        int y = y() + dy * tiles;
        for (int i = 0; i < tiles * 6 + 4 && (x() != x || y() != y); i++) {
            press(key);
        }
        if (x() != x || y() != y) {
            throw new AssertionError("walk blocked at " + x() + "," + y() + " on the way to " + x + "," + y);
        }
    }

    /** From a new game through the village to the forest, where slimes roam. */
    static Phone forest() throws Exception {
        Phone phone = newGame();
        phone.walk(RIGHT, 8);
        phone.walk(DOWN, 1);
        phone.walk(RIGHT, 5);
        phone.until("the forest", 100, () -> phone.var(32) == 2 && phone.x() == 16 && phone.scene() == 3);
        return phone;
    }

    /** Walks to and fro in the forest until slimes come. */
    void encounter() throws InterruptedException {
        for (int i = 0; i < 400 && scene() == 3; i++) {
            press(x() <= 32 ? RIGHT : x() >= 80 ? LEFT : i / 12 % 2 == 0 ? RIGHT : LEFT);
        }
        until("a battle", 20, () -> scene() == 5 || scene() == 12 || scene() == 19);
    }

    /**
     * Lets the battle run until the party has a command to give (true), or until the battle is
     * over and the map is back (false). A victory's report, level-ups and points are passed.
     */
    boolean partyTurn() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            switch (scene()) {
                case 6:
                    return true;
                case 3:
                    return false;
                case 50:
                case 51:
                    press(CONFIRM);
                    break;
                case 52:
                    press(RIGHT, 5);
                    press(CONFIRM);
                    break;
                default:
                    frames(1);
            }
        }
        throw new AssertionError("the battle went nowhere (scene " + scene() + ") " + java.util.Arrays.toString(ints("vars")) + java.util.Arrays.toString(ints("unitStats")));
    }

    /** Gives battle command 0 attack, 1 spells, 2 items, 3 defend, 4 escape. */
    void command(int index) throws InterruptedException {
        int[] vars = ints("vars");
        for (int i = 0; i < 5 && vars[62] != index; i++) {
            press(RIGHT);
        }
        press(CONFIRM);
    }

    /** Casts row spell of the acting member's list on the targets the cursor starts on. */
    void cast(int row) throws InterruptedException {
        command(1);
        press(DOWN, row);
        press(CONFIRM);
        until("the targets", 5, () -> scene() == 8);
        press(CONFIRM);
    }

    /** The box on the phone's display, once it shows. */
    TextBox textBox() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Displayable current = Display.getDisplay(MIDletApp.midlet).getCurrent();
            if (current instanceof TextBox) {
                return (TextBox) current;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no text box");
    }

    /** A command of the box, as its soft key gives it to the dialog. */
    void command(TextBox box, int type) {
        ((PasswordDialog) get("passwordDialog")).commandAction(new Command("", type, 1), box);
    }

    /** In the forest: the hermit ends the story with the password, returned without the prompt. */
    String hermitPassword() throws InterruptedException {
        stepsRunning(LEFT, () -> x() == 16);
        press(DOWN);
        press(BACK);
        until("the hermit's words", 10, () -> scene() == 28);
        press(CONFIRM, 2);
        String text = textBox().getString();
        return text.substring(text.indexOf("\n\n") + 2, text.indexOf("\n\n") + 82);
    }

    /** From the start of a new game: the girl's scene, on until she has joined. */
    void girlJoins() throws InterruptedException {
        walk(RIGHT, 10);
        walk(DOWN, 2);
        press(DOWN);
        until("her words", 60, () -> scene() == 28);
        press(CONFIRM, 2);
        until("she joins", 20, () -> var(10) == 2 && scene() == 3);
    }

    /** Picks a row of the title menu. */
    void titleRow(int row) throws InterruptedException {
        until("the title menu", 20, () -> scene() == 31);
        int[][] lists = (int[][]) get("listState");
        press(lists[3][0] > row ? UP : DOWN, Math.abs(lists[3][0] - row));
        press(CONFIRM);
    }
}
