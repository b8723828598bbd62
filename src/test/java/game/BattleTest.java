/*
 * Fights random forest battles until seven commands have each been tried once: attack, three
 * spells, a herb, defend and escape. Each step reads a value before its command and checks the
 * change after it. After each command it samples the effects for damage numbers and animations,
 * and at the end it checks that the script has returned to scene 3.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    @Test
    public void everyCommandInARandomBattle() throws Exception {
        Phone phone = Phone.forest();
        int[] unitStats = phone.ints("unitStats");
        int[] vars = phone.ints("vars");
        boolean damage = false;
        boolean animation = false;
        // party spells: 2 fire ball on one enemy, 3 ice storm on all, 1 heal-all on the party
        int[] spells = {2, 3, 1};
        // Costs pair with spells by position, so step s uses index s - 1: step 1 expects mp to
        // drop by 4.
        int[] costs = {4, 6, 6};
        int step = 0;
        // A battle can end before all seven steps, so the outer loop starts new encounters until
        // step reaches 7.
        while (step < 7) {
            phone.encounter();
            while (step < 7 && phone.partyTurn()) {
                int mp = unitStats[14];
                int herbs = phone.held(1);
                if (step == 0) {
                    // The assertion treats these three slots as enemy hit points, so a hit on any
                    // enemy lowers the sum.
                    int hp = unitStats[7 + 3] + unitStats[8 + 3] + unitStats[9 + 3];
                    phone.command(0);
                    phone.press(Phone.CONFIRM);
                    phone.until("the blow", 10, () -> phone.scene() == 20);
                    assertTrue("an enemy is hit", unitStats[7 + 3] + unitStats[8 + 3] + unitStats[9 + 3] < hp);
                } else if (step <= 3) {
                    if (step == 1) {
                        // the target list backs out to the spell list with one key
                        phone.command(1);
                        phone.press(Phone.DOWN, 2);
                        phone.press(Phone.CONFIRM);
                        // Back from the target list must land on scene 22, the spell list; the
                        // second back closes it before the cast.
                        phone.press(Phone.BACK);
                        assertEquals("back in the spell list", 22, phone.scene());
                        phone.press(Phone.BACK);
                    }
                    phone.cast(spells[step - 1]);
                    // A cast can end in scene 20 or scene 26, so either one counts as its turn.
                    phone.until("the spell's turn", 20, () -> phone.scene() == 20 || phone.scene() == 26);
                    assertEquals("mp paid", mp - costs[step - 1], unitStats[14]);
                } else if (step == 4) {
                    phone.command(2);
                    phone.press(Phone.CONFIRM);
                    phone.press(Phone.CONFIRM);
                    phone.until("the herb's turn", 10, () -> phone.scene() == 20 || phone.scene() == 24);
                    assertEquals("a herb used", herbs - 1, phone.held(1));
                } else if (step == 5) {
                    phone.command(3);
                    // Bit 0x10000 of unitStats[56] is the defend flag the test checks.
                    assertTrue("defending", (unitStats[56] & 0x10000) != 0);
                } else {
                    phone.command(4);
                    assertEquals(41, phone.scene());
                    // Escape always shows scene 41. Only a success counts the step and leaves the
                    // battle; a failure repeats escape on the next party turn without counting.
                    if ("逃跑成功".equals(phone.get("resultText"))) {
                        phone.until("back on the map", 30, () -> phone.scene() == 3);
                        step++;
                        break;
                    }
                    assertEquals("逃跑失败", phone.get("resultText"));
                    continue;
                }
                // For eight frames it scans eight effect slots of eight ints each, where type 1 is
                // a damage number and a higher type is an animation.
                for (int i = 0; i < 8; i++) {
                    int[] effects = phone.ints("effects");
                    for (int e = 0; e < 64; e += 8) {
                        damage |= effects[e] == 1;
                        animation |= effects[e] > 1;
                    }
                    phone.frames(1);
                }
                step++;
            }
            // a battle won early: the rest of the commands wait for the next one
            phone.partyTurn();
        }
        assertTrue("damage numbers shown", damage);
        assertTrue("effect animations shown", animation);
        assertEquals("the script goes on", 3, phone.scene());
    }
}
