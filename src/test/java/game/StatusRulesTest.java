package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatusRulesTest {

    /**
     * Sleep (bit 1) skips a slime's turns; the slimes' paralysis (bit 2) still lets the hero act
     * on some turns; poison (bit 8) takes an eighth of a slime's max hp, 5 of 40, on each of its
     * turns, asleep or not; 净化 clears the hero's bits.
     */
    @Test
    public void sleepParalysisPoisonAndCure() throws Exception {
        Phone phone = Phone.forest();
        int[] unitStats = phone.ints("unitStats");
        // one slime to sleep and at least one awake to paralyse: the hero runs from a lone one
        phone.encounter();
        while (phone.ints("vars")[8] < 2) {
            while (phone.partyTurn()) {
                phone.command(4);
            }
            phone.encounter();
        }
        assertTrue(phone.partyTurn());
        phone.cast(4);
        phone.until("the first slime asleep", 40, () -> (unitStats[56 + 3] & 1) != 0);
        watch(phone, "paralysed", () -> (unitStats[56] & 2) != 0);
        phone.until("a turn the paralysed hero may take", 4000, () -> phone.scene() == 6);
        phone.cast(5);
        phone.until("all slimes poisoned", 40, () -> (unitStats[56 + 3] & 8) != 0);
        int[] hp = {unitStats[10], unitStats[11], unitStats[12]};
        watch(phone, "the sleeper loses hp to poison", () -> unitStats[10] < hp[0]);
        phone.until("a turn the paralysed hero may take", 4000, () -> phone.scene() == 6);
        phone.cast(6);
        phone.until("cured", 40, () -> (unitStats[56] & 0xf) == 0);
    }

    /**
     * Lets the battle run, the hero defending when he may act, until the check holds; meanwhile
     * the sleeper never acts, and a slime's hp only drops by the poison's 5.
     */
    private static void watch(Phone phone, String what, Phone.Check check) throws Exception {
        int[] unitStats = phone.ints("unitStats");
        int[] vars = phone.ints("vars");
        int[] hp = {unitStats[10], unitStats[11], unitStats[12]};
        for (int frame = 0; frame < 2000 && !check.holds(); frame++) {
            if (phone.scene() == 6) {
                phone.command(3);
            }
            assertTrue("the sleeper skips its turns", vars[11] != 3 || phone.scene() != 42);
            for (int i = 0; i < 3; i++) {
                if (unitStats[10 + i] != hp[i]) {
                    assertEquals("poison", Math.max(0, hp[i] - 5), unitStats[10 + i]);
                    hp[i] = unitStats[10 + i];
                }
            }
            phone.frames(1);
        }
        assertTrue(what, check.holds());
    }
}
