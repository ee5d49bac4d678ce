package tw.com.velvetor.EZSmart.bluetoothLE;

import java.nio.charset.StandardCharsets;

/**
 * Reads the parts of a BLE advertisement the scan needs.
 */
public class LeUtilities {
    private static final byte AD_TYPE_SHORTENED_LOCAL_NAME = 0x08;
    private static final byte AD_TYPE_COMPLETE_LOCAL_NAME = 0x09;

    /**
     * Walks the AD structures of a scan record (length byte, type byte, length - 1 data bytes) and
     * keeps the local name, complete (0x09) or shortened (0x08), trimmed of padding. A zero length
     * ends the record, as does a structure running past its end. A null record gives data with no
     * name, never null.
     */
    public static BleAdvertisedData parseAdertisedData(byte[] scanRecord) {
        String name = null;
        if (scanRecord != null) {
            int offset = 0;
            while (offset < scanRecord.length) {
                int length = scanRecord[offset] & 0xff;
                if (length == 0 || offset + length >= scanRecord.length) {
                    break;
                }
                byte type = scanRecord[offset + 1];
                // A complete name wins over a shortened one, whichever comes first.
                if (type == AD_TYPE_COMPLETE_LOCAL_NAME
                        || (type == AD_TYPE_SHORTENED_LOCAL_NAME && name == null)) {
                    name = new String(scanRecord, offset + 2, length - 1, StandardCharsets.UTF_8).trim();
                }
                offset += length + 1;
            }
        }
        return new BleAdvertisedData(name);
    }

    /**
     * What parseAdertisedData found in one advertisement.
     */
    public static class BleAdvertisedData {
        private final String mName;

        private BleAdvertisedData(String name) {
            mName = name;
        }

        /**
         * The advertised local name, or null when the record has none.
         */
        public String getName() {
            return mName;
        }
    }
}
