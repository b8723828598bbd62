/*
 * Fights slimes in the forest until the report screen shows a battle whose exp lifts the hero past
 * 64. The test then checks the exp, gold and herb drops in the report, and puts all five level
 * points into hp. Last it checks the new spell and that the script goes on to the map.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VictoryTest {

    @Test
    public void reportLevelUpPointsAndANewSpell() throws Exception {
        Phone phone = Phone.forest();
        int[] vars = phone.ints("vars");
        char[] data = (char[]) phone.get("data");
        int hero = phone.var(8);
        // This holds the gold seen at the last report that fell short of the level, or 0 if there
        // was none.
        int gold = 0;
        // a slime gives 70 exp and the hero needs 64 for level 2
        while (phone.scene() != 50 || data[hero + 10] + vars[30] < 64) {
            if (phone.scene() == 50) {
                gold = vars[5];
                phone.press(Phone.CONFIRM);
                phone.until("back on the map", 30, () -> phone.scene() == 3);
            }
            phone.encounter();
            while (phone.scene() != 50) {
                phone.until("the hero's turn or the report", 600, () -> phone.scene() == 6 || phone.scene() == 50);
                // The hero casts spell 3 when unitStats[14] is at least 6. Otherwise he takes
                // command 0 and confirms its target.
                if (phone.scene() == 6 && phone.ints("unitStats")[14] >= 6) {
                    phone.cast(3);
                } else if (phone.scene() == 6) {
                    phone.command(0);
                    phone.press(Phone.CONFIRM);
                }
            }
        }
        phone.frames(1);
        // For example, vars[30] = 140 gives 2 slimes, 16 gold in vars[31] and gold + 16 in
        // vars[5].
        int slimes = vars[30] / 70;
        assertTrue(slimes >= 1 && slimes <= 3);
        assertEquals("gold", 8 * slimes, vars[31]);
        assertEquals(gold + 8 * slimes, vars[5]);
        int[] loot = phone.ints("lootIds");
        // vars[32] is the number of drops, and each one must be item 1.
        for (int i = 0; i < vars[32]; i++) {
            assertEquals("a slime drops herbs", 1, loot[i]);
        }
        int maxHp = data[hero + 3];
        phone.press(Phone.CONFIRM);
        phone.until("升级了", 10, () -> phone.scene() == 51);
        phone.press(Phone.CONFIRM);
        phone.until("the points", 10, () -> phone.scene() == 52);
        assertEquals("five points a level", 5, vars[26]);
        phone.press(Phone.CONFIRM);
        // CONFIRM does nothing while points remain unspent.
        assertEquals("all points first", 52, phone.scene());
        phone.press(Phone.RIGHT, 5);
        phone.press(Phone.CONFIRM);
        // Five RIGHTs spend all five points on hp: 5 × 4 = 20.
        assertEquals("four hp a point", maxHp + 20, data[hero + 3]);
        assertEquals(41, phone.scene());
        assertEquals("学会新法术", phone.get("resultText"));
        // data[hero + 11] points at the hero's spell list, and its slot at + 8 now holds 12.
        assertEquals("雷击 learned", 12, data[data[hero + 11] + 8]);
        phone.until("back on the map, the script going on", 30, () -> phone.scene() == 3);
        phone.frames(5);
        // Five more frames on scene 3 show that the script carries on rather than re-entering a
        // screen.
        assertEquals(3, phone.scene());
    }
}
