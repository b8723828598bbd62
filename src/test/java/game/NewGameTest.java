/*
 * Starts a new game and checks the first map's actors, camera and fade-in, and two screen pixels.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameLoadsTheFirstMapWithItsActors() throws Exception {
        Phone phone = Phone.newGame();
        assertEquals("var 32 holds the map from var 34", 1, phone.var(32));
        assertEquals("the player and six others", 8, (int) (Integer) phone.get("actorCount"));
        assertEquals("the camera follows the player", 1, phone.var(37));
        assertEquals(phone.x(), phone.ints("actorX")[0]);
        assertEquals("faded in", 1, phone.var(20));
        // the player, red, on tile (2, 7) with the camera 16 pixels down; the floor beside it
        assertEquals(0xff0000, phone.pixel(40, 104));
        assertEquals(0x66aa44, phone.pixel(24, 104));
    }
}
