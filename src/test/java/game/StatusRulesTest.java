package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatusRulesTest {

    /**
     * Sleep (bit 1) skips a slime's turns until a blow wakes it; poison (bit 8) takes an eighth
     * of its max hp, 5 of 40, on each of its turns; the slimes' paralysis (bit 2) on the hero
     * is cleared by 净化.
     */
    @Test
    public void sleepPoisonAndCure() throws Exception {
        Phone phone = Phone.forest();
        int[] unitStats = phone.ints("unitStats");
        int[] vars = phone.ints("vars");
        phone.encounter();
        assertTrue(phone.partyTurn());
        phone.cast(4);
        phone.until("the first slime asleep", 40, () -> (unitStats[56 + 3] & 1) != 0);
        assertTrue(phone.partyTurn());
        phone.cast(5);
        phone.until("all slimes poisoned", 40, () -> (unitStats[56 + 3] & 8) != 0);

        // the hero defends until he is paralysed; the sleeper never acts meanwhile, and every
        // turn of a poisoned slime costs it 5 hp
        int[] hp = {unitStats[10], unitStats[11], unitStats[12]};
        for (int frame = 0; frame < 4000 && ((unitStats[56] & 2) == 0 || hp[0] == 40); frame++) {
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
        assertTrue("paralysed", (unitStats[56] & 2) != 0);
        assertTrue("the sleeper lost hp to poison", hp[0] < 40);
        phone.until("a turn the paralysed hero may take", 4000, () -> phone.scene() == 6);
        phone.cast(6);
        phone.until("cured", 40, () -> (unitStats[56] & 0xf) == 0);
    }
}
