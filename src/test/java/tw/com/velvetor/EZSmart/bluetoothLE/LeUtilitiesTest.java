/*
 * Builds raw advertisement records from length-prefixed structures and checks what
 * parseAdertisedData gives as the name: the complete name (type 0x09) or the shortened one (type
 * 0x08) wherever it sits, or null when there is no name structure or no record.
 */
package tw.com.velvetor.EZSmart.bluetoothLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The local name read from an advertisement, which processScanResult falls back on.
 */
@RunWith(RobolectricTestRunner.class)
public class LeUtilitiesTest {

    /**
     * Each structure is a length byte counting the type byte and the data, then the type, then the
     * data.
     */
    private static final byte[] FLAGS = {2, 0x01, 0x06};
    private static final byte[] MANUFACTURER = {4, (byte) 0xff, 0x4c, 0x00, 0x09};

    @Test
    public void nameIsCompleteOrShortenedOrNone() {
        // zero padding after the last structure, as a scan record comes
        byte[] complete = record(FLAGS, name(0x09, "eLock_C01"), new byte[12]);
        assertEquals("eLock_C01", LeUtilities.parseAdertisedData(complete).getName());
        // the shortened name ends the record
        byte[] shortened = record(FLAGS, MANUFACTURER, name(0x08, "eLock_K"));
        assertEquals("eLock_K", LeUtilities.parseAdertisedData(shortened).getName());
        // Two zero bytes stand where a name could start, so there is no name to find.
        byte[] none = record(FLAGS, MANUFACTURER, new byte[2]);
        assertNull(LeUtilities.parseAdertisedData(none).getName());
        assertNull(LeUtilities.parseAdertisedData(null).getName());
    }

    /**
     * For "eLock_C01", nine UTF-8 bytes, this gives 10, 0x09, then the text: eleven bytes in all.
     */
    private static byte[] name(int type, String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        return record(new byte[]{(byte) (text.length + 1), (byte) type}, text);
    }

    private static byte[] record(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
