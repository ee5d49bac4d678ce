/*
 * Holds the shared constants for the lock's Bluetooth LE link: flag and status codes, one-byte
 * message tags, broadcast action strings, connection modes, GATT UUIDs and fixed command frames.
 * The class has no methods, so other code reads its static fields directly. Some fields are
 * non-final statics, so they can be changed at runtime and every reader sees the new value, while
 * the UUID objects are fixed once, when the class loads.
 */
package tw.com.velvetor.EZSmart.bluetoothLE;

import java.util.UUID;

public class LeConstant {
	
	public static String LOG_LOCATION = "sdcard/EZSmart.log";
	/**
	 * Not final, so it can be switched at runtime, and readers see whichever value was assigned
	 * last.
	 */
	public static boolean DEBUG_MODE = false;
	public static final int READ_REMOTE_RSSI_INTERVAL = 1000;
	public static final int ANIMATE_STATUS_INTERVAL = 1000;
	public static final int BUTTION_ACTION_INTERVAL = 1000;
	
	/**
	 * Each pair below is an int flag of 0 or 1, and the pairs share those values, so a number only
	 * has meaning next to the pair it is compared with.
	 */
	public static final int BATTERY_NORMAL = 0;
	public static final int BATTERY_LOW = 1;
	
	public static final int TOUCH_SENSOR_NOT_DETECTED = 0;
	public static final int TOUCH_SENSOR_DETECTED = 1;
	
	public static final int DOOR_LOCKED = 0;
	public static final int DOOR_UNLOCKED = 1;
	
	public static final int OPEN_LOCK_NO = 0;
	public static final int OPEN_LOCK_YES = 1;
	
	public static final int KEY_INVALID = 0;
	public static final int KEY_VALID = 1;
	
	public static final int TASK_NOT_DELETED = 0;
	public static final int TASK_DELETED = 1;
	
	/**
	 * These are bytes, unlike the int flags above, and hold three states, 0 to 2.
	 */
	public static final byte STATUS_DISCONNECTED = 0;
	public static final byte STATUS_CONNECTED = 1;
	public static final byte STATUS_PASSED_SECURITY = 2;

	/**
	 * The char literals '`', 'a', 'b' and 'c' are 0x60 to 0x63, so LOCK_CONNECTED,
	 * LOCK_REGISTRATION, LOCK_CONNECTED_RESPONSE and LOCK_ACK are consecutive tag values.
	 */
	public static final byte LOCK_REGISTRATION = 'a';
	public static final byte LOCK_CONNECTED = '`';	
	public static final byte LOCK_ACK = 'c';

	public static final byte LOCK_LOG_RESPONSE = 'S';
	public static final byte LOCK_REGISTRATION_RESPONSE = 'Q';	
	public static final byte LOCK_TIMESTAMP_RESPONSE = 'X';
	public static final byte LOCK_ALL_KEY_RESPONSE = 'W';
	public static final byte LOCK_REGISTER_PASSCODE_RESPONSE = 'Z';
	public static final byte LOCK_CONNECTED_RESPONSE = 'b';
	/**
	 * The cast is needed because 0xa8 is 168, which is above the byte maximum of 127, so the
	 * stored value is -88. Compare against this constant, never against 168.
	 */
	public static final byte LOCK_COLOR_CODE = (byte) 0xa8;

	// Intent Actions 
	public static final String GATT_EXT_LOCK_STATUS = "tw.com.velvetor.ezsmart.GATT_EXT_LOCK_STATUS";
	/**
	 * Every action shares one prefix and is matched only on its full exact string, so senders and
	 * receivers must both use these constants.
	 */
	public static final String GATT_EXT_LOCK_SELECT = "tw.com.velvetor.ezsmart.GATT_EXT_LOCK_SELECT";	
	public static final String GATT_LOCK_STATUS = "tw.com.velvetor.ezsmart.GATT_LOCK_STATUS";
	public static final String GATT_HW_VERSION_CODE = "tw.com.velvetor.ezsmart.GATT_HW_VERSION_CODE";
	public static final String GATT_NEW_RECORD = "tw.com.velvetor.ezsmart.GATT_NEW_RECORD";
	public static final String GATT_ALERT_MESSAGE = "tw.com.velvetor.ezsmart.GATT_ALERT_MESSAGE";
	public static final String GATT_UPDATE_TIMESTAMP = "tw.com.velvetor.ezsmart.GATT_UPDATE_TIMESTAMP";
	public static final String GATT_UPDATE_COLOR_CODE = "tw.com.velvetor.ezsmart.GATT_UPDATE_COLOR_CODE";
	public static final String GATT_REGISTER_PASSCODE = "tw.com.velvetor.ezsmart.GATT_REGISTER_PASSCODE";
	public static final String GATT_LOCK_UPDATE = "tw.com.velvetor.ezsmart.GATT_LOCK_UPDATE";
    public static final String GATT_REGISTRATION_STATUS = "tw.com.velvetor.ezsmart.GATT_REGISTRATION_STATUS";

	public static final String GATT_DISCONNECT_LOCK = "tw.com.velvetor.ezsmart.GATT_DISCONNECT_LOCK";
	public static final String GATT_SCANNED_LOCK = "tw.com.velvetor.ezsmart.GATT_SCANNED_LOCK";
	public static final String GATT_STOP_LE = "tw.com.velvetor.ezsmart.GATT_STOP_LE";
    public static final String GATT_SCAN_CONTROL = "tw.com.velvetor.ezsmart.GATT_SCAN_CONTROL";

	public static final String GATT_LOCK_DOOR = "tw.com.velvetor.ezsmart.GATT_LOCK_DOOR";
	public static final String GATT_UNLOCK_DOOR = "tw.com.velvetor.ezsmart.GATT_UNLOCK_DOOR";
	public static final String GATT_SECURITY_ERROR = "tw.com.velvetor.ezsmart.GATT_SECURITY_ERROR";
    public static final String GATT_REGKEY = "tw.com.velvetor.ezsmart.GATT_REGKEY";

	/**
	 * The modes start at 100, so they never collide with the 0/1 flags or the 0 to 2 status bytes
	 * above.
	 */
	public static final int CONNECT_LOCK_REGISTRATION = 100;
	public static final int CONNECT_LOCK_NORMAL = 101;	
	public static final int CONNECT_LOCK_VERIFICATION = 102;
	public static final int CONNECT_LOCK_PASSCODE_CONFIRM = 103;
	public static final int CONNECT_LOCK_HW_VERSION_VERIFY = 104;

	/**
	 * These are non-final strings, and the UUID fields below are parsed from them once at class
	 * initialization, so reassigning a string later does not change its UUID.
	 */
	public static String RxCharaUUID = "955A1530-0FE2-F5AA-A094-84B8D4F3E8AD";
	public static String TxCharaUUID = "955A1531-0FE2-F5AA-A094-84B8D4F3E8AD";
	public static String LockServiceUUID = "955A1523-0FE2-F5AA-A094-84B8D4F3E8AD";
	/**
	 * This is kept only as a string. It is the standard Client Characteristic Configuration
	 * descriptor, 0x2902, expanded with the Bluetooth base UUID.
	 */
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	public static final UUID UUID_TXCHARA = UUID.fromString(TxCharaUUID);
	public static final UUID UUID_RXCHARA = UUID.fromString(RxCharaUUID);
	public static final UUID UUID_LOCKSERVICE = UUID.fromString(LockServiceUUID);	
	public static final int DEFAULT_RSSICPRVEL = -60;
	
	/**
	 * The lock and unlock frames are both seven bytes and differ only in the second byte.
	 */
	public static final byte[] UNENCRYPTED_LOCK_DOOR = {0x02, (byte)0xf2, 0x01, 0x12, 0x34, 0x56, 0x78};  
	public static final byte[] UNENCRYPTED_UNLOCK_DOOR = {0x02, (byte)0xf1, 0x01, 0x12, 0x34, 0x56, 0x78};  

	public static final int COMMAND_VALID = 0;
	public static final int COMMAND_INVALID = 1;
 
	/**
	 * The polarity is the reverse of COMMAND_VALID and COMMAND_INVALID: here 1 means valid.
	 */
	public static final int DELETE_VALID = 1;
	public static final int DELETE_INVALID = 0;

	// Placeholder security table (72 bytes); replace with the real values.
	public static final byte[] SECURITY_TABLE = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
}
