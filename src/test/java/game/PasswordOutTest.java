/*
 * Ends the story at the hermit and checks the password box: it holds a prompt, then an
 * 80-character password of 1 to 9 and a to z, and OK brings the game canvas back.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class PasswordOutTest {

    @Test
    public void theStoryEndsWithThePartysPassword() throws Exception {
        Phone phone = Phone.forest();
        String password = phone.hermitPassword();
        assertTrue(phone.textBox().getString().startsWith("请记下以下密码："));
        assertTrue(password, password.matches("[1-9a-z]{80}"));
        phone.command(phone.textBox(), Command.OK);
        phone.until("the title menu", 20, () -> phone.scene() == 31);
        assertEquals("the canvas again", phone.game, javax.microedition.lcdui.Display.getDisplay(MIDletApp.midlet).getCurrent());
    }
}
