/*
 * Walks a new game to the girl's trigger and checks her scene: where she stands, the flag it sets,
 * the two herbs and her joining. It also checks that stepping off and back onto the spent trigger
 * runs nothing again.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SceneTest {

    @Test
    public void theGirlComesGivesHerbsJoinsOnce() throws Exception {
        Phone phone = Phone.newGame();
        phone.walk(Phone.RIGHT, 10);
        phone.walk(Phone.DOWN, 2);
        phone.press(Phone.DOWN);
        phone.until("her words", 60, () -> phone.scene() == 28);
        assertEquals(-9, phone.ints("vars")[45]);
        assertEquals("placed on column 12", 192, phone.ints("actorX")[6]);
        assertEquals("moved up a tile", 192, phone.ints("actorY")[6]);
        assertEquals("turned up", 1, ((byte[]) phone.get("actorDir"))[6]);
        assertEquals("flag 1 set", 2, phone.var(36) == 0 ? 0 : ((char[]) phone.get("data"))[phone.var(36)] & 2);
        phone.press(Phone.CONFIRM, 2);
        phone.until("she hides", 20, () -> phone.actorState(8)[6] == 0);
        char[] data = (char[]) phone.get("data");
        // The low byte is item 1 and the high byte is count 97, so the first bag slot reads 24833.
        assertEquals("two more herbs", 1 | 97 << 8, data[phone.var(17)]);
        assertEquals("she joins", 2, phone.var(10));
        assertEquals(1, data[phone.var(11) + 1]);
        phone.press(Phone.CONFIRM);
        assertEquals("the main menu on her spent trigger", 11, phone.scene());
        phone.press(Phone.BACK);

        phone.press(Phone.UP, 2);
        phone.press(Phone.DOWN, 2);
        // Ten frames give the trigger time to fire before the scene is read.
        phone.frames(10);
        assertEquals("once only", 3, phone.scene());
        assertEquals(1 | 97 << 8, data[phone.var(17)]);
        assertEquals(2, phone.var(10));
    }
}
