/*
 * Defines the app's local SQLite schema of eight tables and creates or rebuilds it through
 * SQLiteOpenHelper. The table and column name constants are package-private, so other classes in
 * the db package can build queries with the same names the CREATE statements use. SQLiteOpenHelper
 * calls onCreate when the database file does not exist yet, and calls onUpgrade when the stored
 * version is below DATABASE_VERSION. The upgrade drops all eight tables and recreates them empty,
 * so every stored lock, key, record, task and setting is lost.
 */
package tw.com.velvetor.EZSmart.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * Several tables reuse the same column names, such as "id", "name", "owner_id", "uuid" and
     * "lock_id". Any query that joins tables must therefore qualify columns with the table name.
     */
    static final String KEY_TABLE = "key_table";
    static final String KEY_ID = "id";
    static final String KEY_NAME = "name";
    static final String KEY_LOCK_DEVICE_NAME = "lock_device_name";
    static final String KEY_MASTER_ID = "master_id";
    static final String KEY_ASSIGNED_SLOT = "assigned_slot";
    static final String KEY_UUID = "uuid";
    static final String KEY_TYPE = "type";
    static final String KEY_ENCRYPTED_KEY = "encrypted_key";
    static final String KEY_START_TIME = "start_time";
    static final String KEY_END_TIME = "end_time";
    static final String KEY_LOCK_OPTION = "lock_option";
    static final String KEY_OWNER_ID = "owner_id";

    static final String LOCK_TABLE = "lock_table";
    static final String LOCK_ID = "id";
    static final String LOCK_DEVICE_NAME = "device_name";
    static final String LOCK_NAME = "name";
    static final String LOCK_AUTOLOCK_TIME = "autolock_time";
    static final String LOCK_BATTERY_LEVEL = "battery_level";
    static final String LOCK_EDITABLE = "editable";
    static final String LOCK_OWNER_ID = "owner_id";
    static final String LOCK_REGISTERED = "registered";
    static final String LOCK_SENSITIVITY = "sensitivity";
    static final String LOCK_TOUCH = "touch";
    static final String LOCK_NEARFIELD = "nearfield";
    static final String LOCK_TOUCH_RANGE = "touch_range";
    static final String LOCK_NEARFIELD_RANGE = "nearfield_range";
    static final String LOCK_VERSION = "version";
    static final String LOCK_UUID = "uuid";
    static final String LOCK_OUT_SAVE_ZONE = "out_save_zone";
    static final String LOCK_IN_DOOR = "in_door";
    static final String LOCK_LATITUDE = "latitude";
    static final String LOCK_LONGITUDE = "longitude";
    static final String LOCK_INDOOR_UNLOCK_ONCE = "indoor_unlock_once";
    static final String LOCK_PASSCODE = "passcode";

    /**
     * Keypad entries are five fixed pairs of name and code columns on the lock row. A sixth entry
     * would need new columns, and so a schema version bump.
     */
    static final String LOCK_KEYPAD_NAME1 = "keypad_name1";
    static final String LOCK_KEYPAD_NAME2 = "keypad_name2";
    static final String LOCK_KEYPAD_NAME3 = "keypad_name3";
    static final String LOCK_KEYPAD_NAME4 = "keypad_name4";
    static final String LOCK_KEYPAD_NAME5 = "keypad_name5";

    static final String LOCK_KEYPAD_CODE1 = "keypad_code1";
    static final String LOCK_KEYPAD_CODE2 = "keypad_code2";
    static final String LOCK_KEYPAD_CODE3 = "keypad_code3";
    static final String LOCK_KEYPAD_CODE4 = "keypad_code4";
    static final String LOCK_KEYPAD_CODE5 = "keypad_code5";


    static final String RECORD_TABLE = "record_table";
    static final String EVENT_ID = "event_id";
    static final String EVENT_DETAIL = "event_detail";
    static final String EVENT_DEVICE = "event_device";
    static final String EVENT_NAME = "event_name";
    static final String EVENT_TIME = "event_time";
    static final String EVENT_TYPE = "event_type";


    static final String SETTING_TABLE = "setting_table";
    static final String SETTING_ID = "id";
    //--- user management ---
    static final String SETTING_OWNER_ID = "owner_id";
    // --- user settings ---
    static final String SETTING_NOTIFICATION = "notification";
    /**
     * These use the same column names as LOCK_TOUCH and LOCK_NEARFIELD, but they live in
     * setting_table.
     */
    static final String SETTING_TOUCH_UNLOCK = "touch";
    static final String SETTING_NEARFIELD_UNLOCK = "nearfield";

    static final String SETTING_LAST_SELECTED_ID = "last_selected_id";

    static final String TASK_TABLE = "task_table";
    static final String TASK_ID = "id";

    static final String TASK_EVENT = "event";
    static final String TASK_KEY_ENCRYPTEDID = "key_encryptedid";
    static final String TASK_KEY_ID = "key_id";

    /**
     * The stored column is "key_assigned_slot", not "assigned_slot" as in key_table and
     * tempkey_table.
     */
    static final String TASK_ASSIGNED_SLOT = "key_assigned_slot";

    static final String TASK_LOCK_ID = "lock_id";
    static final String TASK_MESSAGE = "message";

    static final String TEMPKEY_TABLE = "tempkey_table";
    static final String TEMPKEY_ID = "id";
    static final String TEMPKEY_ASSIGNED_SLOT = "assigned_slot";
    static final String TEMPKEY_ENCRYPT_KEY = "encrypt_key";
    static final String TEMPKEY_LOCK_ID = "lock_id";

    static final String PASSCODE_TABLE = "passcode_table";
    static final String PASSCODE_ID = "id";
    static final String PASSCODE_CODE = "code";

    static final String COLOR_CODE_TABLE = "color_code_table";
    static final String COLOR_CODE_ID = "id";
    static final String COLOR_CODE_LOCK_ID = "lock_id";
    static final String COLOR_CODE_1 = "code_1";
    static final String COLOR_CODE_2 = "code_2";
    static final String COLOR_CODE_3 = "code_3";
    static final String COLOR_CODE_4 = "code_4";
    static final String COLOR_CODE_5 = "code_5";
    static final String COLOR_CODE_6 = "code_6";
    static final String COLOR_CODE_7 = "code_7";
    static final String COLOR_CODE_8 = "code_8";

    private static final String DATABASE_NAME = "ezsmart";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
     * every table. For example, a device at version 9 that opens a build set to 10 loses all its
     * rows.
     */
    private static final int DATABASE_VERSION = 9;

    /**
     * Columns declared "timestamp" get NUMERIC affinity under SQLite's type rules, because the
     * type name contains none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB.
     */
    private static final String DATABASE_CREATE_KEY_TABLE = "create table "
            + KEY_TABLE + "(" + KEY_ID + " integer primary key autoincrement, "
            + KEY_NAME + " text, " + KEY_LOCK_DEVICE_NAME + " text, "
            + KEY_MASTER_ID + " text, " + KEY_ASSIGNED_SLOT + " integer, " + KEY_UUID + " text, "
            + KEY_TYPE + " text, " + KEY_ENCRYPTED_KEY + " text, " + KEY_START_TIME + " timestamp, " + KEY_END_TIME + " timestamp, "
            + KEY_LOCK_OPTION + " text, " + KEY_OWNER_ID + " text" + ")";

    /**
     * This column order is the physical order of lock_table, so any cursor read by position rather
     * than by name depends on it. Latitude and longitude are REAL, and every other column is
     * integer or text.
     */
    private static final String DATABASE_CREATE_LOCK_TABLE = "create table "
            + LOCK_TABLE + "(" + LOCK_ID + " integer primary key autoincrement, "
            + LOCK_DEVICE_NAME + " text, " + LOCK_NAME + " text, " + LOCK_AUTOLOCK_TIME + " integer, "
            + LOCK_BATTERY_LEVEL + " integer, " + LOCK_EDITABLE + " integer, " + LOCK_OWNER_ID + " text, "
            + LOCK_REGISTERED + " integer, " + LOCK_SENSITIVITY + " integer, "
            + LOCK_TOUCH + " integer, " + LOCK_NEARFIELD + " integer, " + LOCK_TOUCH_RANGE + " integer, "
            + LOCK_NEARFIELD_RANGE + " integer, " + LOCK_VERSION + " text," + LOCK_UUID + " text, "
            + LOCK_KEYPAD_NAME1 + " text, " + LOCK_KEYPAD_NAME2 + " text, " + LOCK_KEYPAD_NAME3 + " text, " + LOCK_KEYPAD_NAME4 + " text, " + LOCK_KEYPAD_NAME5 + " text, "
            + LOCK_KEYPAD_CODE1 + " text, " + LOCK_KEYPAD_CODE2 + " text, " + LOCK_KEYPAD_CODE3 + " text, " + LOCK_KEYPAD_CODE4 + " text, " + LOCK_KEYPAD_CODE5 + " text, "
            + LOCK_OUT_SAVE_ZONE + " integer," + LOCK_IN_DOOR + " integer, " + LOCK_LATITUDE + " real, " + LOCK_LONGITUDE + " real, " + LOCK_INDOOR_UNLOCK_ONCE + " integer," + LOCK_PASSCODE + " text)";


    private static final String DATABASE_CREATE_SETTING_TABLE = "create table "
            + SETTING_TABLE + "(" + SETTING_ID + " integer primary key autoincrement, "
            + SETTING_NOTIFICATION + " integer, " + SETTING_TOUCH_UNLOCK + " integer, " + SETTING_NEARFIELD_UNLOCK + " integer, "
            + SETTING_OWNER_ID + " text, " + SETTING_LAST_SELECTED_ID + " text)";

    /**
     * The primary key is event_id, unlike the "id" key used by the other seven tables.
     */
    private static final String DATABASE_CREATE_RECORD_TABLE = "create table "
            + RECORD_TABLE + "(" + EVENT_ID + " integer primary key autoincrement, "
            + EVENT_DETAIL + " text, " + EVENT_DEVICE + " text, "
            + EVENT_NAME + " text, " + EVENT_TIME + " timestamp, " + EVENT_TYPE + " text)";

    private static final String DATABASE_CREATE_TASK_TABLE = "create table "
            + TASK_TABLE + "(" + TASK_ID + " integer primary key autoincrement, "
            + TASK_EVENT + " text, " + TASK_KEY_ENCRYPTEDID + " text, "
            + TASK_KEY_ID + " text," + TASK_ASSIGNED_SLOT + " integer, " + TASK_LOCK_ID + " text, "
            + TASK_MESSAGE + " text)";

    private static final String DATABASE_CREATE_TEMPKEY_TABLE = "create table "
            + TEMPKEY_TABLE + "(" + TEMPKEY_ID + " integer primary key autoincrement, "
            + TEMPKEY_ASSIGNED_SLOT + " integer, " + TEMPKEY_ENCRYPT_KEY + " text, " + TEMPKEY_LOCK_ID + " text)";

    private static final String DATABASE_CREATE_PASSCODE_TABLE = "create table "
            + PASSCODE_TABLE + "(" + PASSCODE_ID + " integer primary key autoincrement, "
            + PASSCODE_CODE + " text)";

    /**
     * One row holds up to eight color codes, one text column each, for the lock named in lock_id.
     */
    private static final String DATABASE_CREATE_COLOR_CODE_TABLE = "create table "
            + COLOR_CODE_TABLE + "(" + COLOR_CODE_ID + " integer primary key autoincrement, "
            + COLOR_CODE_LOCK_ID + " text,"
            + COLOR_CODE_1 + " text, " + COLOR_CODE_2 + " text, " + COLOR_CODE_3 + " text,"
            + COLOR_CODE_4 + " text, " + COLOR_CODE_5 + " text, " + COLOR_CODE_6 + " text, "
            + COLOR_CODE_7 + " text, " + COLOR_CODE_8 + " text)";

    private static final String logTitle = "SQLiteHelper";

    /**
     * Lets a caller choose another file name, factory or version. onCreate and onUpgrade still
     * build the same eight tables.
     */
    public SQLiteHelper(Context ctx, String name, SQLiteDatabase.CursorFactory factory,
                        int version) {
        super(ctx, name, factory, version);

    }

    /**
     * Passing a null error handler makes SQLiteOpenHelper fall back to its default handler when
     * the file is corrupt.
     */
    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, null);
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction the first time the database is opened, so if
     * any statement throws, none of the tables are kept.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_LOCK_TABLE);
        db.execSQL(DATABASE_CREATE_KEY_TABLE);
        db.execSQL(DATABASE_CREATE_SETTING_TABLE);
        db.execSQL(DATABASE_CREATE_RECORD_TABLE);
        db.execSQL(DATABASE_CREATE_TEMPKEY_TABLE);
        db.execSQL(DATABASE_CREATE_PASSCODE_TABLE);
        db.execSQL(DATABASE_CREATE_TASK_TABLE);
        db.execSQL(DATABASE_CREATE_COLOR_CODE_TABLE);
    }

    /**
     * Only upgrades arrive here. SQLiteOpenHelper's default onDowngrade throws, so opening a
     * database with a newer stored version than DATABASE_VERSION fails.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logged at error level, so the message still shows when lower log levels are filtered
        // out.
        Log.e(logTitle, "upgrading database from old version " + oldVersion + "to new version " + newVersion);

        // IF EXISTS stops the drop from failing when an older schema never had one of these
        // tables.
        db.execSQL("DROP TABLE IF EXISTS " + LOCK_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + KEY_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + SETTING_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + RECORD_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TEMPKEY_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PASSCODE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + TASK_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + COLOR_CODE_TABLE);

        // This runs in the same transaction as the drops, so an upgrade either ends with all eight
        // tables empty or leaves the old ones untouched.
        onCreate(db);
    }

}
