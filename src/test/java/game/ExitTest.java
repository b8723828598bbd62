/*
 * Chooses title row 3, 退出 in var 26's menu, then polls every 20 ms, at most 100 times, until the
 * emulator no longer reports MIDletApp's instance as current.
 */
package game;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = Phone.titleMenu();
        phone.titleRow(3);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == MIDletApp.midlet; i++) {
            Thread.sleep(20);
        }
        assertNotSame("the phone is back at its launcher", MIDletApp.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
