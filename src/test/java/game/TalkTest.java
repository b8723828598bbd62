/*
 * Talks to the chief from a new game. The test checks that he turns to face the player, that the
 * dialogue has a second page and that the portrait is drawn. It also checks that a red word
 * appears only on the second page, and that the last CONFIRM returns to the map.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TalkTest {

    @Test
    public void theChiefTurnsAndTalksOverTwoPages() throws Exception {
        Phone phone = Phone.newGame();
        phone.walk(Phone.RIGHT, 1);
        phone.walk(Phone.UP, 1);
        phone.press(Phone.RIGHT);
        phone.press(Phone.BACK);
        phone.until("the dialogue box", 10, () -> phone.scene() == 28);
        phone.frames(1);
        // actorDir[2] is 3 once the chief has turned to face the player.
        assertEquals("the chief faces the player", 3, ((byte[]) phone.get("actorDir"))[2]);
        int[] vars = phone.ints("vars");
        // vars[56] exceeds vars[51] only when the text runs past the first page.
        assertTrue("more than one page", vars[56] > vars[51]);
        assertEquals("the speaker's portrait", 0xffdd00, phone.pixel(12, 120));
        assertEquals(0, red(phone));
        phone.press(Phone.CONFIRM);
        // vars[46] moves to 3 as the second page starts.
        assertEquals("the second page", 3, vars[46]);
        phone.frames(1);
        assertTrue("the coloured word", red(phone) > 0);
        phone.press(Phone.CONFIRM);
        assertEquals(3, phone.scene());
    }

    /**
     * Counts the strong red pixels in the text area, x from 24 to 169 and y from 112 to 133: red
     * above 160, green and blue both below 96.
     */
    private static int red(Phone phone) {
        int count = 0;
        for (int y = 112; y < 134; y++) {
            for (int x = 24; x < 170; x++) {
                int rgb = phone.pixel(x, y);
                if ((rgb >> 16) > 160 && (rgb >> 8 & 0xff) < 96 && (rgb & 0xff) < 96) {
                    count++;
                }
            }
        }
        return count;
    }
}
