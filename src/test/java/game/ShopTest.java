/*
 * Plays one shop visit from a new game: it walks to the counter, tries to buy with no gold, sells
 * two items and then buys with the gold they bring. After each key it checks the scene number. It
 * reads vars[3] as the chosen count and vars[5] as the gold, and held(n) as how many of item n the
 * player carries.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {

    @Test
    public void sellAtHalfPriceThenBuyWithinGoldAndTheCap() throws Exception {
        Phone phone = Phone.newGame();
        phone.walk(Phone.RIGHT, 11);
        phone.walk(Phone.UP, 2);
        phone.press(Phone.UP);
        phone.press(Phone.BACK);
        // BACK in front of the counter opens the shop, which must show as scene 44 within the
        // bound of 10.
        phone.until("the shop", 10, () -> phone.scene() == 44);
        int[] vars = phone.ints("vars");

        phone.press(Phone.CONFIRM);
        assertEquals(45, phone.scene());
        // The gold is still 0, so confirming the first item stays on 45 instead of opening the
        // quantity screen.
        phone.press(Phone.CONFIRM);
        assertEquals("no gold: greyed", 45, phone.scene());
        phone.press(Phone.BACK);

        // sell: the price-0 key is greyed; the sword and the armour go for half price
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        assertEquals(47, phone.scene());
        phone.press(Phone.DOWN, 6);
        phone.press(Phone.CONFIRM);
        assertEquals("the key is greyed", 47, phone.scene());
        phone.press(Phone.UP, 3);
        phone.press(Phone.CONFIRM);
        assertEquals(48, phone.scene());
        phone.press(Phone.RIGHT);
        // One RIGHT would raise the count to 2, but only one sword is held, so it stays at 1.
        assertEquals("only one held", 1, vars[3]);
        phone.press(Phone.CONFIRM);
        assertEquals(25, vars[5]);
        assertEquals(0, phone.held(4));
        phone.press(Phone.CONFIRM);
        phone.press(Phone.CONFIRM);
        // The sword brought 25 and the armour brings 20, so 25 + 20 = 45, the gold the purchases
        // below start from.
        assertEquals(45, vars[5]);
        phone.press(Phone.BACK);

        // buy: the gold allows one holy water; the 99 cap four herbs, and then greys them
        phone.press(Phone.UP);
        phone.press(Phone.CONFIRM);
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        assertEquals(46, phone.scene());
        phone.press(Phone.RIGHT, 2);
        assertEquals("the gold allows one", 1, vars[3]);
        phone.press(Phone.CONFIRM);
        // Holy water costs 30: 45 - 30 = 15. This is why two RIGHTs could not raise the count past
        // 1.
        assertEquals(15, vars[5]);
        assertEquals(2, phone.held(2));
        phone.press(Phone.UP);
        phone.press(Phone.CONFIRM);
        phone.press(Phone.RIGHT, 6);
        // Fifteen gold would pay for 7 herbs at 2 each, but 95 are held, so the cap of 99 leaves
        // room for 4: 15 - 4 × 2 = 7.
        assertEquals("the cap allows four", 4, vars[3]);
        phone.press(Phone.CONFIRM);
        assertEquals(7, vars[5]);
        assertEquals(99, phone.held(1));
        phone.press(Phone.CONFIRM);
        assertEquals("at the cap: greyed", 45, phone.scene());
        phone.press(Phone.BACK);
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.CONFIRM);
        assertEquals("left the shop", 3, phone.scene());
    }
}
