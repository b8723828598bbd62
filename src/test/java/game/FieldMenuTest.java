/*
 * Plays through each row of the field menu on a new game after the girl has joined. It reads the
 * unit table (var 8, 16 chars a unit, hero then girl) and the inventory (var 17, item in the low
 * byte and count in the high) straight from the data array. Greyed rows, healing, mp costs,
 * equipment and saving are all checked against these values. Each block reaches its menu row with
 * one DOWN from the row the previous block used.
 */
package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class FieldMenuTest {

    @Test
    public void itemsSpellsStatusHelpSaveAndTitle() throws Exception {
        Phone phone = Phone.newGame();
        // the girl joins first, so the party has two
        phone.girlJoins();
        phone.walk(Phone.UP, 1);
        char[] data = (char[]) phone.get("data");
        int units = phone.var(8);
        int inventory = phone.var(17);
        phone.press(Phone.CONFIRM);
        phone.until("the main menu", 10, () -> phone.scene() == 11);

        // items: the battle-only fire bottle is greyed; the holy water heals all, a herb one
        phone.press(Phone.CONFIRM);
        assertEquals(9, phone.scene());
        // Two rows down is the fire bottle, whose effect 0xe401 carries the 0x4000 battle-only
        // bit, so confirming it stays in scene 9.
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.CONFIRM);
        assertEquals("greyed", 9, phone.scene());
        phone.press(Phone.UP);
        phone.press(Phone.CONFIRM);
        assertEquals(13, phone.scene());
        phone.press(Phone.CONFIRM);
        phone.frames(1);
        // Holy water (amount 32, a whole side) lifts both members: hero 45 + 7 of 60 = 52, and
        // girl 30 + 5 of 40 = 35.
        assertEquals("an eighth of 60", 52, data[units]);
        assertEquals("an eighth of 40", 35, data[units + 16]);
        // Holy water's count in var 17 was 1, so using it empties the entry.
        phone.until("the last one used: back in the item list", 5, () -> phone.scene() == 9);
        phone.press(Phone.UP);
        phone.press(Phone.CONFIRM);
        phone.press(Phone.CONFIRM);
        phone.frames(1);
        // The herb's half of 60 takes the hero's hp from 52 to 82, held at his max of 60. The herb
        // count goes 95 + 2 from the girl = 97, less one, 96.
        assertEquals("half of 60", 60, data[units]);
        assertEquals("a herb is used", 1 | 96 << 8, data[inventory]);
        phone.press(Phone.BACK);
        phone.press(Phone.BACK);

        // spells: the girl (mp 5) heals herself; the heal-all (mp 6) and the battle-only fire
        // ball are greyed, and so is the heal once her mp is 2
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        assertEquals(10, phone.scene());
        // The group heal needs 6 mp, one more than her 5; the fire ball's effect 0x6401 carries
        // the battle-only bit.
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        assertEquals("short of mp", 10, phone.scene());
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        assertEquals("battle only", 10, phone.scene());
        phone.press(Phone.UP, 2);
        phone.press(Phone.CONFIRM);
        assertEquals(13, phone.scene());
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        phone.frames(1);
        // Heal costs 3 of her 5 mp, and her hp of 35 gains half of 40, stopping at 40.
        assertEquals("the caster pays", 2, data[units + 16 + 1]);
        assertEquals(40, data[units + 1]);
        assertEquals("she is healed", 40, data[units + 16]);
        assertEquals("her mp shown", 2, phone.ints("unitStats")[14 + 1]);
        phone.until("back in her spells", 5, () -> phone.scene() == 10);
        phone.press(Phone.CONFIRM);
        assertEquals("short of mp now", 10, phone.scene());
        // back in the member list a pick opens that member's spells, also after the heal-all's
        // targets
        phone.press(Phone.BACK);
        phone.press(Phone.UP);
        phone.press(Phone.CONFIRM);
        assertEquals("the hero's spells, no cast", 10, phone.scene());
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        assertEquals(13, phone.scene());
        phone.press(Phone.BACK, 2);
        phone.press(Phone.CONFIRM);
        assertEquals(10, phone.scene());
        // vars index 11 must still name member 0, the hero, after backing out of the target
        // choice.
        assertEquals("the hero's again", 0, phone.ints("vars")[11]);
        phone.press(Phone.BACK);
        phone.press(Phone.BACK);

        // status: both pages; the iron sword on and off the hero
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        phone.press(Phone.CONFIRM);
        assertEquals(30, phone.scene());
        phone.press(Phone.RIGHT);
        assertEquals("page two", 1, phone.ints("vars")[40]);
        phone.press(Phone.CONFIRM);
        assertEquals(7, phone.scene());
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        assertEquals(30, phone.scene());
        // Unit offset 12 takes item 4, the iron sword, whose only copy leaves the bag; shown
        // attack becomes 14 + the sword's 10 = 24.
        assertEquals("the sword on", 4, data[units + 12]);
        assertEquals("out of the bag", 0, phone.held(4));
        assertEquals("attack up", 24, phone.ints("unitStats")[21]);
        // Two more confirms take the sword off again, restoring the slot, the bag count and the
        // attack.
        phone.press(Phone.CONFIRM);
        phone.press(Phone.CONFIRM);
        assertEquals("the sword off", 0, data[units + 12]);
        assertEquals("back in the bag", 1, phone.held(4));
        assertEquals("attack down", 14, phone.ints("unitStats")[21]);
        phone.press(Phone.BACK);
        phone.press(Phone.BACK);

        // help; save, then again into the store without its record; back to the title
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        assertEquals(29, phone.scene());
        assertEquals("帮助", phone.get("title"));
        phone.press(Phone.CONFIRM);
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        assertEquals(41, phone.scene());
        assertEquals("保存完毕", phone.get("resultText"));
        // Opening with false needs the store to exist already, so the save created it; record ids
        // start at 1, so record 1 is the one written.
        RecordStore store = RecordStore.openRecordStore("s", false);
        assertEquals(1, store.getNumRecords());
        store.deleteRecord(1);
        store.closeRecordStore();
        // The first confirm dismisses the result and the second runs save again from the same row.
        phone.press(Phone.CONFIRM, 2);
        assertEquals("保存失败", phone.get("resultText"));
        phone.press(Phone.CONFIRM);
        phone.press(Phone.DOWN);
        phone.press(Phone.CONFIRM);
        assertEquals(33, phone.scene());
    }
}
