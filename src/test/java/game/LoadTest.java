/*
 * Checks the title menu's load row twice. With nothing saved it shows a result and returns to the
 * title. After a game is built up and saved from the main menu, a new game clears that state and
 * loading restores it. The saved state is the girl in the party, one herb sold for 1 gold and the
 * player 32 pixels into the forest.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoadTest {

    @Test
    public void noSaveThenASavedGameComesBack() throws Exception {
        Phone phone = Phone.titleMenu();
        phone.titleRow(1);
        // Scene 41 holds the load's result text; with the in-memory record store empty, it is the
        // no-save message.
        assertEquals(41, phone.scene());
        assertEquals("无存档", phone.get("resultText"));
        phone.until("back in the title menu", 20, () -> phone.scene() == 31);

        // the girl joins, then the forest, one step in, and a save
        phone.titleRow(0);
        phone.until("the map", 100, () -> phone.scene() == 3 && phone.ints("vars")[68] > 0);
        phone.girlJoins();
        // a herb sold for 1 gold
        phone.press(Phone.UP);
        phone.walk(Phone.UP, 4);
        phone.walk(Phone.RIGHT, 1);
        phone.press(Phone.UP);
        phone.press(Phone.BACK);
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM, 3);
        phone.press(Phone.BACK);
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        int[] vars = phone.ints("vars");
        assertEquals(1, vars[5]);
        phone.walk(Phone.DOWN, 3);
        phone.walk(Phone.RIGHT, 2);
        phone.until("the forest", 100, () -> phone.var(32) == 2 && phone.x() == 16 && phone.scene() == 3);
        // Runs from any slimes met on the way and stops at x 32, the position asserted after the
        // load.
        phone.stepsRunning(Phone.RIGHT, () -> phone.x() == 32);
        phone.press(Phone.CONFIRM);
        phone.press(Phone.DOWN, 4);
        phone.press(Phone.CONFIRM);
        phone.until("saved", 20, () -> phone.scene() == 11);
        // One DOWN from the save row reaches the same row as the five DOWN presses below, the row
        // that returns to the title.
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        phone.press(Phone.FIVE);

        // a new game forgets it all, and the load brings it back
        phone.titleRow(0);
        phone.until("a new game", 100, () -> phone.scene() == 3 && phone.var(32) == 1);
        assertEquals(1, phone.var(10));
        // vars is the array read before the save, so this assertion sees live state only while the
        // game keeps the same array.
        assertEquals("no gold", 0, vars[5]);
        phone.press(Phone.CONFIRM);
        phone.press(Phone.DOWN, 5);
        phone.press(Phone.CONFIRM);
        phone.press(Phone.FIVE);
        phone.titleRow(1);
        phone.until("the saved game", 100, () -> phone.scene() == 3 && phone.var(32) == 2 && phone.ints("vars")[68] > 0);
        assertEquals("position", 32, phone.x());
        assertEquals(64, phone.y());
        assertEquals("party", 2, phone.var(10));
        char[] data = (char[]) phone.get("data");
        assertEquals(1, data[phone.var(11) + 1]);
        assertEquals("gold", 1, vars[5]);
        // The girl's gift leaves 97 herbs and one sold leaves 96, so the save must carry that
        // count.
        assertEquals("herbs", 96, phone.held(1));
        assertEquals("flag 1", 2, data[phone.var(36)] & 2);
    }
}
