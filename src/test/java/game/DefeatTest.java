/*
 * Loses the scripted wolf king battle in the forest. The hero steps up to him and talks with BACK,
 * and the guardian script sets var 51 to 1, so escape (command 4, 逃跑 in var 49's list) fails. The
 * hero then defends (command 3) every turn until the defeat scene, and two confirms pass the
 * game-over scene and reach the title.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefeatTest {

    @Test
    public void theWolfKingWinsAndTheGameEnds() throws Exception {
        Phone phone = Phone.forest();
        phone.press(Phone.UP);
        phone.press(Phone.BACK);
        phone.until("his words", 10, () -> phone.scene() == 28);
        phone.press(Phone.CONFIRM);
        phone.until("the scripted battle", 20, () -> phone.scene() == 19);
        assertEquals("no escape here", 1, phone.var(51));
        phone.until("the hero's turn", 600, () -> phone.scene() == 6);
        phone.command(4);
        assertEquals("逃跑失败", phone.get("resultText"));
        phone.until("the hero fights on", 600, () -> phone.scene() == 6 || phone.scene() == 37);
        // A defending hero may outlast several turns, so each round waits for either his next turn
        // or the defeat.
        while (phone.scene() != 37) {
            phone.command(3);
            phone.until("the next turn", 600, () -> phone.scene() == 6 || phone.scene() == 37);
        }
        phone.frames(1);
        phone.press(Phone.CONFIRM);
        phone.until("游戏结束", 10, () -> phone.scene() == 38);
        phone.press(Phone.CONFIRM);
        assertEquals("the title", 33, phone.scene());
    }
}
