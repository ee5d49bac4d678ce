/*
 * Checks Utilities' conversions between bytes, hex text and four-byte ints, and that encryptData
 * and decryptData undo each other, keep the length and pass null and empty input through.
 */
package tw.com.velvetor.EZSmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The byte and hex conversions the lock frames are built with, and the frame cipher.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void hexAndIntConversions() {
        byte[] key = {0x12, 0x34, (byte) 0xab, 0x00, (byte) 0xff};
        // The hex output is upper case, while the parsing on the next line also accepts lower
        // case.
        assertEquals("1234AB00FF", Utilities.getHex(key));
        assertArrayEquals(key, Utilities.hexStringToByteArray("1234ab00FF"));
        assertEquals(0, Utilities.hexStringToByteArray("").length);

        // The int is written most significant byte first.
        assertArrayEquals(new byte[]{0, 0, 0, 11}, Utilities.intToByte(11));
        assertArrayEquals(new byte[]{0x01, 0x02, 0x03, 0x04}, Utilities.intToByte(0x01020304));
        // A negative int keeps its two's-complement bytes, and the round trips below return it
        // unchanged.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe}, Utilities.intToByte(-2));
        assertEquals(0x01020304, Utilities.byteArrayToInt(new byte[]{0x01, 0x02, 0x03, 0x04}));
        assertEquals(200, Utilities.byteArrayToInt(new byte[]{0, 0, 0, (byte) 200}));
        assertEquals(-2, Utilities.byteArrayToInt(Utilities.intToByte(-2)));
        assertEquals(Integer.MIN_VALUE, Utilities.byteArrayToInt(Utilities.intToByte(Integer.MIN_VALUE)));
    }

    @Test
    public void encryptionRoundTripAndPassThrough() {
        byte[] frame = new byte[100];
        for (int i = 0; i < frame.length; i++) {
            // i * 37 + 5 wraps modulo 256, so the frame holds many different byte values.
            frame[i] = (byte) (i * 37 + 5);
        }
        // The copy checks that encryptData leaves the frame it is given unchanged.
        byte[] copy = frame.clone();
        byte[] cipher = Utilities.encryptData(frame);
        assertEquals(frame.length, cipher.length);
        assertArrayEquals(copy, Utilities.decryptData(cipher));
        assertArrayEquals(copy, frame);

        assertNull(Utilities.encryptData(null));
        assertNull(Utilities.decryptData(null));
        assertEquals(0, Utilities.encryptData(new byte[0]).length);
        assertEquals(0, Utilities.decryptData(new byte[0]).length);
    }
}
