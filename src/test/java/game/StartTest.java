/*
 * Boots the game and follows it through two logos and the title, checking the centre pixel of each
 * screen. It then shows that only the 5 key opens the title menu.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void logosThenTitleThenTitleMenu() throws Exception {
        Phone phone = Phone.boot();
        phone.until("the first logo", 200, () -> phone.scene() == 1);
        // The two frames let the new scene draw before its pixel is read.
        phone.frames(2);
        assertEquals("l0.png", 0xc02020, phone.pixel(88, 88));
        phone.until("the second logo by itself", 40, () -> phone.scene() == 2);
        phone.frames(2);
        assertEquals("l1.png", 0x20a040, phone.pixel(88, 88));
        phone.until("the title", 40, () -> phone.scene() == 33);
        phone.frames(2);
        assertEquals("the title logo", 0x2040a0, phone.pixel(88, 88));
        phone.press(Phone.CONFIRM);
        // CONFIRM leaves the title at scene 33.
        assertEquals("only 5 opens the menu", 33, phone.scene());
        phone.press(Phone.FIVE);
        phone.until("the title menu", 10, () -> phone.scene() == 31);
    }
}
