/*
 * Opens the title menu's settings panel, checks that it is centred, toggles two settings and
 * closes back to the title menu.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void theSettingsPanelTogglesAndCloses() throws Exception {
        Phone phone = Phone.titleMenu();
        phone.titleRow(5);
        assertEquals(27, phone.scene());
        int[] vars = phone.ints("vars");
        // the panel is drawn 85 wide from vars[41] - 4 and 68 tall from vars[42]
        assertTrue("centred", Math.abs(vars[41] - 4 - (176 - (vars[41] - 4 + 85))) <= 1);
        assertEquals(176 - 68, 2 * vars[42]);
        phone.press(Phone.CONFIRM);
        assertEquals("声音 on", 1, phone.var(5));
        // The tick is read from the screen image, so a frame must be painted after the toggle.
        phone.frames(1);
        assertEquals("its tick", 0xffffff, phone.pixel(121, vars[42] + 31));
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        assertEquals("背光 on", 1, phone.var(6));
        phone.press(Phone.CONFIRM);
        assertEquals("背光 off", 0, phone.var(6));
        assertEquals(1, phone.var(5));
        phone.press(Phone.BACK);
        assertEquals(31, phone.scene());
    }
}
