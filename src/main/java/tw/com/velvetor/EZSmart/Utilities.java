package tw.com.velvetor.EZSmart;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import tw.com.velvetor.EZSmart.bluetoothLE.LeConstant;

/**
 * Byte and hex conversions, the frame cipher used on the lock's characteristics, and a plain
 * alert dialog.
 */
public class Utilities {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte, no separators. For example, {0x12, 0x34, (byte) 0xab}
     * gives "1234AB"; null gives null (LockColorCodeActivity logs its colour code bytes, which are
     * null until Sync is tapped).
     */
    public static String getHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(HEX_DIGITS[(b >> 4) & 0x0f]);
            builder.append(HEX_DIGITS[b & 0x0f]);
        }
        return builder.toString();
    }

    /**
     * The reverse of getHex; either case is read. Each pair of digits gives one byte, so "" gives
     * an empty array.
     */
    public static byte[] hexStringToByteArray(String hex) {
        int length = hex.length() / 2;
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4)
                    + Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return data;
    }

    /**
     * Four bytes, big-endian: index 3 holds the low byte.
     */
    public static byte[] intToByte(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * The reverse of intToByte: the bytes are read big-endian.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    /**
     * Each byte is XORed with the SECURITY_TABLE byte at its position (the table repeats for longer
     * frames). XOR is its own inverse, so decryptData undoes it. Null and empty frames come back
     * unchanged.
     */
    public static byte[] encryptData(byte[] plain) {
        return applySecurityTable(plain);
    }

    /**
     * The inverse of encryptData.
     */
    public static byte[] decryptData(byte[] cipher) {
        return applySecurityTable(cipher);
    }

    private static byte[] applySecurityTable(byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        byte[] table = LeConstant.SECURITY_TABLE;
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ table[i % table.length]);
        }
        return result;
    }

    /**
     * Shows a dialog with the title, the message and an OK button; the empty listener means OK only
     * dismisses the dialog.
     */
    public static void showAlertMessage(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(R.string.alert_ok, (dialog, which) -> {
                })
                .show();
    }
}
