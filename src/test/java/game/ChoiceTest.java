/*
 * Walks a new game to the elder and asks her question three times. Confirm on the first row gives
 * text -3 and takes one herb, leaving 94 of 95. Down then confirm gives -4, and back gives -5.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChoiceTest {

    @Test
    public void eachRowAndTheCancelGetTheirOwnAnswer() throws Exception {
        Phone phone = Phone.newGame();
        phone.walk(Phone.DOWN, 4);
        phone.walk(Phone.RIGHT, 1);
        phone.press(Phone.RIGHT);
        assertEquals("a herb given", -3, answer(phone, Phone.CONFIRM));
        assertEquals(94, phone.held(1));
        assertEquals("refused", -4, answer(phone, Phone.DOWN, Phone.CONFIRM));
        assertEquals("cancelled", -5, answer(phone, Phone.BACK));
    }

    /**
     * Back opens the talk. Confirm moves from the question (scene 28) to the choice (scene 32).
     * The answer's text id is read from vars[45] while it shows, and the talk is then closed back
     * to scene 3.
     */
    private static int answer(Phone phone, int... keys) throws InterruptedException {
        phone.press(Phone.BACK);
        phone.until("the question", 10, () -> phone.scene() == 28);
        phone.press(Phone.CONFIRM);
        phone.until("the choice", 10, () -> phone.scene() == 32);
        for (int key : keys) {
            phone.press(key);
        }
        phone.until("the answer", 10, () -> phone.scene() == 28);
        int text = phone.ints("vars")[45];
        phone.press(Phone.CONFIRM);
        phone.until("back on the map", 10, () -> phone.scene() == 3);
        return text;
    }
}
