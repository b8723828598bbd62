package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class PasswordInTest {

    @Test
    public void wrongOnesAreRefusedCancelReturnsARightOneStarts() throws Exception {
        Phone phone = Phone.forest();
        String password = phone.hermitPassword();
        phone.command(phone.textBox(), Command.OK);
        phone.until("the title menu", 20, () -> phone.scene() == 31);

        phone.titleRow(4);
        TextBox box = phone.textBox();
        assertEquals("", box.getString());
        assertEquals(80, box.getMaxSize());
        assertEquals(54, phone.scene());
        box.setString("abc");
        phone.command(box, Command.OK);
        assertEquals("密码长度错误", ((Alert) Display.getDisplay(MIDletApp.midlet).getCurrent()).getString());
        char[] wrong = password.toCharArray();
        wrong[79] = wrong[79] == 'v' ? 'u' : 'v';
        wrong[77] = wrong[77] == 'v' ? 'u' : 'v';
        box.setString(new String(wrong));
        phone.command(box, Command.OK);
        assertEquals("密码不正确", ((Alert) Display.getDisplay(MIDletApp.midlet).getCurrent()).getString());
        phone.command(box, Command.CANCEL);
        phone.until("the title menu", 20, () -> phone.scene() == 31);

        phone.titleRow(4);
        box = phone.textBox();
        box.setString(password);
        phone.command(box, Command.OK);
        phone.until("the map", 100, () -> phone.scene() == 3 && phone.var(32) == 1 && phone.ints("vars")[68] > 0);
        assertTrue("gold from the password", phone.ints("vars")[5] > 0);
        assertEquals("flag 0", 1, ((char[]) phone.get("data"))[phone.var(36)] & 1);
    }
}
