package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DamageRulesTest {

    /**
     * The hero (attack 14, magic 6, speed 10) against slimes (hp 40, defense 4, magic defense 2,
     * speed 4, ice): a blow does (14 - 4) * 240..271 / 256, 9 or 10, and the fire ball (magic
     * 6 + 16 - 2) half again against ice, 28 to 31. The speed ratio puts both past a miss. Whoever
     * acts has the most gauge left among the ready units.
     */
    @Test
    public void blowsSpellsElementsAndTurnOrder() throws Exception {
        Phone phone = Phone.forest();
        int[] unitStats = phone.ints("unitStats");
        int blows = 0;
        int balls = 0;
        while (blows < 3 || balls < 1) {
            if (!phone.partyTurn()) {
                phone.encounter();
                continue;
            }
            for (int slot = 0; slot < 6; slot++) {
                assertTrue("gauges wrap", unitStats[112 + slot] < phone.ints("vars")[9]);
                if (unitStats[119 + slot] != 0 && unitStats[7 + slot] > 0) {
                    assertTrue("the most gauge acts first", unitStats[112 + slot] <= unitStats[112]);
                }
            }
            int target = 3;
            while (unitStats[7 + target] <= 0) {
                target++;
            }
            int slot = target;
            int hp = unitStats[7 + target];
            if (balls == 0 && hp == 40) {
                phone.cast(2);
                phone.until("the fire ball lands", 40, () -> unitStats[7 + slot] < hp);
                int damage = hp - unitStats[7 + target];
                assertTrue("fire on ice: " + damage, damage >= 28 && damage <= 31);
                balls++;
            } else {
                phone.command(0);
                phone.press(Phone.CONFIRM);
                phone.until("the blow", 10, () -> phone.scene() == 20);
                int damage = hp - unitStats[7 + target];
                assertTrue("a blow: " + damage, damage == 9 || damage == 10 || unitStats[7 + target] == 0);
                blows++;
            }
        }
    }
}
