/*
 * Checks RecordStoreBuffer's layout: ints are four little-endian bytes, strings are padded or cut
 * to a fixed width, and reads and writes at position 900 do nothing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The save buffer's byte layout. */
public class RecordStoreBufferTest {
    @Test
    public void intsAreLittleEndian() {
        RecordStoreBuffer b = new RecordStoreBuffer("test");
        b.writeInt(10000);
        b.writeInt(-2);
        // 10000 is 0x2710, so the low byte 0x10 comes first and the top bytes are 0.
        assertEquals(0x10, b.data[0]);
        assertEquals(0x27, b.data[1]);
        assertEquals(0, b.data[3]);
        b.position = 0;
        assertEquals(10000, b.readInt());
        assertEquals(-2, b.readInt());
    }

    @Test
    public void paddedStringsHaveTheirExactLength() {
        RecordStoreBuffer b = new RecordStoreBuffer("test");
        b.writePadded("Bob", 5);
        b.writePadded("Alexander", 4);
        // 5 bytes for the padded "Bob" plus 4 for the cut name make 9.
        assertEquals(9, b.position);
        b.position = 0;
        assertEquals("Bob  ", b.readString(5));
        assertEquals("Alex", b.readString(4));
    }

    @Test
    public void nothingIsReadOrWrittenPastTheCapacity() {
        RecordStoreBuffer b = new RecordStoreBuffer("test");
        b.position = 900;
        b.writeByte((byte) 7);
        b.writePadded("x", 1);
        // The refused writes leave the position at 900, and the reads return 0 and an empty
        // string.
        assertEquals(900, b.position);
        assertEquals(0, b.readByte());
        assertEquals(0, b.readInt());
        assertEquals("", b.readString(3));
    }
}
