/*
 * Walks up to a sign and opens its page with the right soft key. It then walks onto the door to
 * the forest and steps back. The test checks that each map is entered at the expected position.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TriggerTest {

    @Test
    public void signPageAndTheDoorToTheForestAndBack() throws Exception {
        Phone phone = Phone.newGame();
        phone.walk(Phone.RIGHT, 8);
        phone.walk(Phone.UP, 1);
        phone.frames(1);
        // Standing before the sign sets var(3) to 6, the value for the 调查 label.
        assertEquals("the right soft key reads 调查", 6, phone.var(3));
        phone.frames(3);
        // Three more frames pass without a scene change, because this trigger fires only on the
        // key.
        assertEquals("a kind-1 trigger waits for the key", 3, phone.scene());
        phone.press(Phone.BACK);
        phone.until("the sign's page", 10, () -> phone.scene() == 29);
        assertEquals("告示牌", phone.get("title"));
        phone.press(Phone.CONFIRM);
        phone.walk(Phone.DOWN, 2);
        phone.walk(Phone.RIGHT, 5);
        phone.until("the fade out", 5, () -> phone.scene() == 35);
        // var(32) is 2 in the forest and 1 in the village in these checks; the player arrives at x
        // 16, y 64.
        phone.until("the forest", 100, () -> phone.var(32) == 2 && phone.x() == 16 && phone.scene() == 3);
        assertEquals(64, phone.y());
        phone.stepsRunning(Phone.LEFT, () -> phone.var(32) == 1);
        phone.until("the village", 100, () -> phone.var(32) == 1 && phone.x() == 224 && phone.scene() == 3);
        assertEquals(144, phone.y());
    }
}
