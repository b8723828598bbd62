/*
 * Levels the party up in forest battles and copies seven fields of each of the four unit records.
 * It then gets the password, enters it at the title and checks that the loaded records match and
 * that hp is full.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class PasswordRoundTripTest {

    /** Max hp, max mp, attack, speed, magic and exp of the four units, after a level-up, survive
     * the password over a fresh initial state. */
    @Test
    public void statsAndExpComeBackFromThePassword() throws Exception {
        Phone phone = Phone.forest();
        char[] data = (char[]) phone.get("data");
        int units = phone.var(8);
        // Field 3 of the hero's 16-character record starts at 60, so battles repeat until a
        // level-up changes it.
        while (data[units + 3] == 60) {
            phone.encounter();
            while (phone.partyTurn()) {
                // With unitStats[14] at 6 or more the hero casts row 3; otherwise he attacks.
                if (phone.ints("unitStats")[14] >= 6) {
                    phone.cast(3);
                } else {
                    phone.command(0);
                    phone.press(Phone.CONFIRM);
                }
            }
        }
        int[] fields = {3, 4, 5, 6, 7, 9, 10};
        // Flattened as unit * 7 + field index: unit 2's field 9, at index 5, lands at 19.
        int[] carried = new int[4 * fields.length];
        for (int unit = 0; unit < 4; unit++) {
            for (int f = 0; f < fields.length; f++) {
                carried[unit * fields.length + f] = data[units + unit * 16 + fields[f]];
            }
        }
        String password = phone.hermitPassword();
        phone.command(phone.textBox(), Command.OK);
        phone.titleRow(4);
        TextBox box = phone.textBox();
        box.setString(password);
        phone.command(box, Command.OK);
        phone.until("the map", 100, () -> phone.scene() == 3 && phone.var(32) == 1);
        // Without this, a password that restored nothing could still pass, since the fresh state
        // would match.
        assertNotEquals("the level-up is not in the initial state", 60, carried[0]);
        for (int unit = 0; unit < 4; unit++) {
            for (int f = 0; f < fields.length; f++) {
                assertEquals("unit " + unit + " field " + fields[f], carried[unit * fields.length + f],
                        data[units + unit * 16 + fields[f]]);
            }
            assertEquals("full hp", data[units + unit * 16 + 3], data[units + unit * 16]);
        }
    }
}
