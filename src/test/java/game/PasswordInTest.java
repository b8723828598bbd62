/*
 * Equips the armour in the forest, takes the hermit's password, then checks title row 4's password
 * box. A 3-character entry and an altered 80-character one are each refused with an alert, and
 * Cancel returns to the title menu. The right password starts map 1 with 410 gold and flag 0 set.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class PasswordInTest {

    @Test
    public void wrongOnesAreRefusedCancelReturnsARightOneStarts() throws Exception {
        Phone phone = Phone.forest();
        // the hero puts the armour on (equipment slot 1)
        phone.until("the forest faded in", 100, () -> phone.ints("vars")[68] > 0);
        phone.press(Phone.CONFIRM);
        phone.until("the main menu", 10, () -> phone.scene() == 11);
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.CONFIRM, 2);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        // Slot 13 of the hero's unit record, in the table at var 8, holds 5 once the armour is
        // worn.
        assertEquals("the armour on", 5, ((char[]) phone.get("data"))[phone.var(8) + 13]);
        phone.press(Phone.BACK, 3);
        String password = phone.hermitPassword();
        // OK on the password box ends the story and returns to the title menu.
        phone.command(phone.textBox(), Command.OK);
        phone.until("the title menu", 20, () -> phone.scene() == 31);

        phone.titleRow(4);
        TextBox box = phone.textBox();
        assertEquals("", box.getString());
        // The limit matches the 80 characters of a password.
        assertEquals(80, box.getMaxSize());
        assertEquals(54, phone.scene());
        box.setString("abc");
        phone.command(box, Command.OK);
        assertEquals("密码长度错误", ((Alert) Display.getDisplay(MIDletApp.midlet).getCurrent()).getString());
        char[] wrong = password.toCharArray();
        // Two characters swap between u and v, so the length and alphabet stay valid and the
        // refusal must come from the content check.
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
        assertEquals("the bag and the armour worn, at their prices", 410, phone.ints("vars")[5]);
        assertEquals("flag 0", 1, ((char[]) phone.get("data"))[phone.var(36)] & 1);
    }
}
