/*
 * Opens the about page from the third title-menu row and checks its scrolling: up and down move
 * the offset in vars[22] by one line, left and right by a page, and confirm leaves for scene 31.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {

    @Test
    public void aboutPageScrollsAndCloses() throws Exception {
        Phone phone = Phone.titleMenu();
        phone.titleRow(2);
        phone.until("the about page", 10, () -> phone.scene() == 29);
        phone.frames(1);
        assertEquals("关于", phone.get("title"));
        int[] vars = phone.ints("vars");
        int rows = vars[51];
        assertTrue("longer than one page", vars[56] > rows);
        phone.press(Phone.DOWN);
        assertEquals(1, vars[22]);
        phone.press(Phone.UP);
        assertEquals(0, vars[22]);
        phone.press(Phone.RIGHT);
        // Right stops at the last full page: with 10 rows and 14 lines the offset becomes min(10,
        // 4) = 4.
        assertEquals(Math.min(rows, vars[56] - rows), vars[22]);
        phone.press(Phone.LEFT);
        assertEquals(0, vars[22]);
        phone.press(Phone.CONFIRM);
        assertEquals(31, phone.scene());
    }
}
