/*
 * Puts a save record into store "s" that carries the live state but points at map 99, then loads
 * it from the title's second row. The game loop must throw, land on the error screen (scene 12345)
 * and show the exception's message on a white background.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ErrorScreenTest {

    /** A save naming a map the game does not have: loading it throws in the game loop. */
    @Test
    public void anExceptionShowsItsMessage() throws Exception {
        Phone phone = Phone.titleMenu();
        char[] data = (char[]) phone.get("data");
        int ranges = phone.var(23);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeShort(99);
        out.writeByte(1);
        out.writeShort(32);
        out.writeShort(128);
        // var 23 points at three chars; the second is where the saved state begins and the third
        // is its length, so this copies the current new-game state as the record's body.
        for (int i = 0; i < data[ranges + 2]; i++) {
            out.writeShort(data[data[ranges + 1] + i]);
        }
        RecordStore store = RecordStore.openRecordStore("s", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();

        phone.titleRow(1);
        phone.until("the error screen", 100, () -> phone.scene() == 12345);
        // One frame lets the error screen draw before its message and pixel are read.
        phone.frames(1);
        String message = (String) phone.get("errorMessage");
        assertTrue(message, message.contains("ArrayIndexOutOfBoundsException"));
        assertEquals("a white screen", 0xffffff, phone.pixel(160, 160));
    }
}
