/*
 * Walks the player around the village map. The test checks 16-pixel steps, blocking by a wall and
 * by the chief, and the slide past a half-blocked gap post. It also checks that over tiles cover
 * the player. Then it samples frames to see the water and the windmill animate and waits for the
 * dog to move.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class WalkTest {

    @Test
    public void walkBlockSlideAndTheMapAround() throws Exception {
        Phone phone = Phone.newGame();
        phone.walk(Phone.RIGHT, 1);
        assertEquals(48, phone.x());
        phone.walk(Phone.LEFT, 2);
        phone.press(Phone.LEFT);
        assertEquals("the wall blocks", 16, phone.x());
        phone.walk(Phone.RIGHT, 3);
        phone.press(Phone.UP);
        assertEquals("the chief blocks", 128, phone.y());

        // half blocked by the gap's right post, the player snaps left and goes on up
        phone.walk(Phone.DOWN, 3);
        phone.walk(Phone.RIGHT, 3);
        phone.press(Phone.RIGHT);
        // The post stops the move 4 pixels in, at 116 instead of 128.
        assertEquals(116, phone.x());
        phone.press(Phone.UP);
        phone.frames(1);
        // Moving up snaps x back to 112 while y goes from 176 to 172.
        assertEquals(112, phone.x());
        assertEquals(172, phone.y());
        phone.press(Phone.UP, 3);

        // under the over tiles the player is covered
        phone.walk(Phone.UP, 6);
        phone.frames(1);
        assertEquals(64, phone.y());
        // At y 64 the pixel over the player shows the over tile's green rather than the player.
        assertEquals(0x225522, phone.pixel(88, 56));
        phone.walk(Phone.DOWN, 2);
        phone.frames(1);
        // Two steps lower, the player's red shows at the same spot.
        assertEquals(0xff0000, phone.pixel(88, 88));

        Set<Integer> water = new HashSet<>();
        Set<Integer> loop = new HashSet<>();
        int dogX = phone.ints("actorX")[4];
        int dogY = phone.ints("actorY")[4];
        // Sixteen frames are sampled so that each animation shows all of its frames at least once.
        for (int i = 0; i < 16; i++) {
            water.add(phone.pixel(24, 24));
            loop.add(phone.actorState(1)[5]);
            phone.frames(1);
        }
        assertEquals("the water's two frames", 2, water.size());
        assertEquals("the windmill loops frames 0-2", 3, loop.size());
        // Actor 4 is the dog; any change of its x or y within 400 counts as wandering.
        phone.until("the dog wanders", 400,
                () -> phone.ints("actorX")[4] != dogX || phone.ints("actorY")[4] != dogY);
    }
}
