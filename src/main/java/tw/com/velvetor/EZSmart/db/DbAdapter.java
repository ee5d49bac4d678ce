package tw.com.velvetor.EZSmart.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.UUID;

import tw.com.velvetor.EZSmart.model.ColorCode;
import tw.com.velvetor.EZSmart.model.Key;
import tw.com.velvetor.EZSmart.model.Lock;
import tw.com.velvetor.EZSmart.model.Record;
import tw.com.velvetor.EZSmart.model.Setting;
import tw.com.velvetor.EZSmart.model.Task;
import tw.com.velvetor.EZSmart.model.TempKey;

/**
 * Static access to the app database, over SQLiteHelper's schema and column names. init opens the
 * database once per application; later calls only check that it is open. stop closes it, and the
 * next call of any method opens it again, since the service keeps using the database after a
 * screen has stopped it. Values always go in as ContentValues or "?" arguments. Times (key start
 * and end, record event time) are stored as epoch milliseconds and read back as equal Timestamps;
 * a null value is stored as NULL and read back as null. Locks are identified by device name, keys
 * by uuid, colour codes by lock device name; the tables' row ids are not kept in the models.
 */
public class DbAdapter {
    private static final String logTitle = "DbAdapter";

    private static Context mContext;
    private static SQLiteHelper mDbHelper;

    /**
     * Opens the database for the application of the given context. Repeated calls reuse the open
     * database; a call from another application (a new test run) replaces the helper.
     */
    public static synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        if (mDbHelper == null || mContext != appContext) {
            if (mDbHelper != null) {
                mDbHelper.close();
            }
            Log.i(logTitle, "init");
            mContext = appContext;
            mDbHelper = new SQLiteHelper(appContext);
        }
        mDbHelper.getWritableDatabase();
    }

    /**
     * Closes the database. The helper is kept, so a later call opens the database again.
     */
    public static synchronized void stop() {
        Log.i(logTitle, "stop");
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * The open database; SQLiteOpenHelper hands back the same one each time and reopens it after
     * stop.
     */
    private static synchronized SQLiteDatabase database() {
        return mDbHelper.getWritableDatabase();
    }

    /* ---------- setting_table ---------- */

    /**
     * Returns the one settings row. On first use it is created with a new random owner id.
     */
    public static synchronized Setting getSetting() {
        SQLiteDatabase db = database();
        try (Cursor cursor = db.query(SQLiteHelper.SETTING_TABLE, null, null, null, null, null,
                SQLiteHelper.SETTING_ID, "1")) {
            if (cursor.moveToFirst()) {
                Setting setting = new Setting();
                setting.setOwnerID(getString(cursor, SQLiteHelper.SETTING_OWNER_ID));
                setting.setLastSelectedLockID(getString(cursor, SQLiteHelper.SETTING_LAST_SELECTED_ID));
                return setting;
            }
        }

        Setting setting = new Setting();
        setting.setOwnerID(UUID.randomUUID().toString());
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.SETTING_OWNER_ID, setting.getOwnerID());
        values.putNull(SQLiteHelper.SETTING_LAST_SELECTED_ID);
        db.insert(SQLiteHelper.SETTING_TABLE, null, values);
        Log.d(logTitle, "getSetting created ownerId=" + setting.getOwnerID());
        return setting;
    }

    /**
     * Writes the owner id and the last selected lock into the one settings row.
     */
    public static void updateSetting(Setting setting) {
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.SETTING_OWNER_ID, setting.getOwnerID());
        values.put(SQLiteHelper.SETTING_LAST_SELECTED_ID, setting.getLastSelectedLockID());
        database().update(SQLiteHelper.SETTING_TABLE, values, null, null);
    }

    /* ---------- lock_table ---------- */

    /**
     * Returns the lock with this device name, or null when there is none.
     */
    public static Lock getLock(String lockDeviceName) {
        try (Cursor cursor = database().query(SQLiteHelper.LOCK_TABLE, null,
                SQLiteHelper.LOCK_DEVICE_NAME + " = ?", new String[]{lockDeviceName},
                null, null, SQLiteHelper.LOCK_ID, "1")) {
            return cursor.moveToFirst() ? readLock(cursor) : null;
        }
    }

    /**
     * Returns every lock, in the order they were added.
     */
    public static ArrayList<Lock> getLockList() {
        ArrayList<Lock> locks = new ArrayList<>();
        try (Cursor cursor = database().query(SQLiteHelper.LOCK_TABLE, null, null, null,
                null, null, SQLiteHelper.LOCK_ID)) {
            while (cursor.moveToNext()) {
                locks.add(readLock(cursor));
            }
        }
        return locks;
    }

    public static void insertLock(Lock lock) {
        database().insert(SQLiteHelper.LOCK_TABLE, null, lockValues(lock));
    }

    /**
     * Writes every field of the lock into the row with the lock's device name.
     */
    public static void updateLock(Lock lock) {
        database().update(SQLiteHelper.LOCK_TABLE, lockValues(lock),
                SQLiteHelper.LOCK_DEVICE_NAME + " = ?", new String[]{lock.getDeviceName()});
    }

    public static void deleteLock(Lock lock) {
        deleteLock(lock.getDeviceName());
    }

    /**
     * Deletes the lock and the keys stored for it, so registering the same lock again starts
     * from its new key only.
     */
    public static void deleteLock(String lockDeviceName) {
        SQLiteDatabase db = database();
        String[] args = new String[]{lockDeviceName};
        db.beginTransaction();
        try {
            db.delete(SQLiteHelper.LOCK_TABLE, SQLiteHelper.LOCK_DEVICE_NAME + " = ?", args);
            db.delete(SQLiteHelper.KEY_TABLE, SQLiteHelper.KEY_LOCK_DEVICE_NAME + " = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Log.d(logTitle, "deleteLock lockDeviceName=" + lockDeviceName);
    }

    private static ContentValues lockValues(Lock lock) {
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.LOCK_DEVICE_NAME, lock.getDeviceName());
        values.put(SQLiteHelper.LOCK_NAME, lock.getName());
        values.put(SQLiteHelper.LOCK_AUTOLOCK_TIME, lock.getAutoLockTime());
        values.put(SQLiteHelper.LOCK_BATTERY_LEVEL, lock.getBatteryLevel());
        values.put(SQLiteHelper.LOCK_EDITABLE, lock.getEditable());
        values.put(SQLiteHelper.LOCK_OWNER_ID, lock.getOwnerID());
        values.put(SQLiteHelper.LOCK_REGISTERED, lock.getRegistered());
        values.put(SQLiteHelper.LOCK_SENSITIVITY, lock.getSensitivity());
        values.put(SQLiteHelper.LOCK_TOUCH, lock.getTouchEnabled());
        values.put(SQLiteHelper.LOCK_NEARFIELD, lock.getNearFieldEnabled());
        values.put(SQLiteHelper.LOCK_TOUCH_RANGE, lock.getTouchRange());
        values.put(SQLiteHelper.LOCK_NEARFIELD_RANGE, lock.getNearFieldRange());
        values.put(SQLiteHelper.LOCK_VERSION, lock.getVersion());
        values.put(SQLiteHelper.LOCK_UUID, lock.getUuid());
        values.put(SQLiteHelper.LOCK_KEYPAD_NAME1, lock.getKeypadName1());
        values.put(SQLiteHelper.LOCK_KEYPAD_NAME2, lock.getKeypadName2());
        values.put(SQLiteHelper.LOCK_KEYPAD_NAME3, lock.getKeypadName3());
        values.put(SQLiteHelper.LOCK_KEYPAD_NAME4, lock.getKeypadName4());
        values.put(SQLiteHelper.LOCK_KEYPAD_NAME5, lock.getKeypadName5());
        values.put(SQLiteHelper.LOCK_KEYPAD_CODE1, lock.getKeypadCode1());
        values.put(SQLiteHelper.LOCK_KEYPAD_CODE2, lock.getKeypadCode2());
        values.put(SQLiteHelper.LOCK_KEYPAD_CODE3, lock.getKeypadCode3());
        values.put(SQLiteHelper.LOCK_KEYPAD_CODE4, lock.getKeypadCode4());
        values.put(SQLiteHelper.LOCK_KEYPAD_CODE5, lock.getKeypadCode5());
        values.put(SQLiteHelper.LOCK_OUT_SAVE_ZONE, lock.getOutSaveZone());
        values.put(SQLiteHelper.LOCK_IN_DOOR, lock.getIndoor());
        values.put(SQLiteHelper.LOCK_LATITUDE, lock.getLatitude());
        values.put(SQLiteHelper.LOCK_LONGITUDE, lock.getLongitude());
        values.put(SQLiteHelper.LOCK_INDOOR_UNLOCK_ONCE, lock.getIndoorUnlockOnce());
        values.put(SQLiteHelper.LOCK_PASSCODE, lock.getPasscode());
        return values;
    }

    private static Lock readLock(Cursor cursor) {
        Lock lock = new Lock();
        lock.setDeviceName(getString(cursor, SQLiteHelper.LOCK_DEVICE_NAME));
        lock.setName(getString(cursor, SQLiteHelper.LOCK_NAME));
        lock.setAutoLockTime(getInteger(cursor, SQLiteHelper.LOCK_AUTOLOCK_TIME));
        lock.setBatteryLevel(getInteger(cursor, SQLiteHelper.LOCK_BATTERY_LEVEL));
        lock.setEditable(getInteger(cursor, SQLiteHelper.LOCK_EDITABLE));
        lock.setOwnerID(getString(cursor, SQLiteHelper.LOCK_OWNER_ID));
        lock.setRegistered(getInteger(cursor, SQLiteHelper.LOCK_REGISTERED));
        lock.setSensitivity(getInteger(cursor, SQLiteHelper.LOCK_SENSITIVITY));
        lock.setTouchEnabled(getInteger(cursor, SQLiteHelper.LOCK_TOUCH));
        lock.setNearFieldEnabled(getInteger(cursor, SQLiteHelper.LOCK_NEARFIELD));
        lock.setTouchRange(getInteger(cursor, SQLiteHelper.LOCK_TOUCH_RANGE));
        lock.setNearFieldRange(getInteger(cursor, SQLiteHelper.LOCK_NEARFIELD_RANGE));
        lock.setVersion(getString(cursor, SQLiteHelper.LOCK_VERSION));
        lock.setUuid(getString(cursor, SQLiteHelper.LOCK_UUID));
        lock.setKeypadName1(getString(cursor, SQLiteHelper.LOCK_KEYPAD_NAME1));
        lock.setKeypadName2(getString(cursor, SQLiteHelper.LOCK_KEYPAD_NAME2));
        lock.setKeypadName3(getString(cursor, SQLiteHelper.LOCK_KEYPAD_NAME3));
        lock.setKeypadName4(getString(cursor, SQLiteHelper.LOCK_KEYPAD_NAME4));
        lock.setKeypadName5(getString(cursor, SQLiteHelper.LOCK_KEYPAD_NAME5));
        lock.setKeypadCode1(getString(cursor, SQLiteHelper.LOCK_KEYPAD_CODE1));
        lock.setKeypadCode2(getString(cursor, SQLiteHelper.LOCK_KEYPAD_CODE2));
        lock.setKeypadCode3(getString(cursor, SQLiteHelper.LOCK_KEYPAD_CODE3));
        lock.setKeypadCode4(getString(cursor, SQLiteHelper.LOCK_KEYPAD_CODE4));
        lock.setKeypadCode5(getString(cursor, SQLiteHelper.LOCK_KEYPAD_CODE5));
        lock.setOutSaveZone(getInteger(cursor, SQLiteHelper.LOCK_OUT_SAVE_ZONE));
        lock.setIndoor(getInteger(cursor, SQLiteHelper.LOCK_IN_DOOR));
        lock.setLatitude(getDouble(cursor, SQLiteHelper.LOCK_LATITUDE));
        lock.setLongitude(getDouble(cursor, SQLiteHelper.LOCK_LONGITUDE));
        lock.setIndoorUnlockOnce(getInteger(cursor, SQLiteHelper.LOCK_INDOOR_UNLOCK_ONCE));
        lock.setPasscode(getString(cursor, SQLiteHelper.LOCK_PASSCODE));
        return lock;
    }

    /* ---------- key_table ---------- */

    /**
     * Returns the key with this uuid, or null when there is none.
     */
    public static Key getKeyUsingUUID(String uuid) {
        ArrayList<Key> keys = queryKeys(SQLiteHelper.KEY_UUID + " = ?", new String[]{uuid});
        return keys.isEmpty() ? null : keys.get(0);
    }

    /**
     * Returns the keys of the lock with this device name, in the order they were added, so the
     * lock's first key comes first.
     */
    public static ArrayList<Key> getKeyListForLock(String lockDeviceName) {
        return queryKeys(SQLiteHelper.KEY_LOCK_DEVICE_NAME + " = ?", new String[]{lockDeviceName});
    }

    /**
     * Returns the keyfob keys (type "F") of the lock with this device name.
     */
    public static ArrayList<Key> getKeyFobListForLock(String lockDeviceName) {
        return queryKeys(SQLiteHelper.KEY_LOCK_DEVICE_NAME + " = ? AND " + SQLiteHelper.KEY_TYPE + " = ?",
                new String[]{lockDeviceName, "F"});
    }

    public static ArrayList<Key> getAllKeyList() {
        return queryKeys(null, null);
    }

    public static void insertKey(Key key) {
        database().insert(SQLiteHelper.KEY_TABLE, null, keyValues(key));
    }

    /**
     * Writes every field of the key into the row with the key's uuid.
     */
    public static void updateKey(Key key) {
        database().update(SQLiteHelper.KEY_TABLE, keyValues(key),
                SQLiteHelper.KEY_UUID + " = ?", new String[]{key.getUuid()});
    }

    public static void deleteKey(Key key) {
        database().delete(SQLiteHelper.KEY_TABLE, SQLiteHelper.KEY_UUID + " = ?", new String[]{key.getUuid()});
    }

    private static ArrayList<Key> queryKeys(String selection, String[] selectionArgs) {
        ArrayList<Key> keys = new ArrayList<>();
        try (Cursor cursor = database().query(SQLiteHelper.KEY_TABLE, null, selection, selectionArgs,
                null, null, SQLiteHelper.KEY_ID)) {
            while (cursor.moveToNext()) {
                keys.add(new Key(getString(cursor, SQLiteHelper.KEY_NAME),
                        getString(cursor, SQLiteHelper.KEY_LOCK_DEVICE_NAME),
                        getString(cursor, SQLiteHelper.KEY_MASTER_ID),
                        getString(cursor, SQLiteHelper.KEY_UUID),
                        getInteger(cursor, SQLiteHelper.KEY_ASSIGNED_SLOT),
                        getString(cursor, SQLiteHelper.KEY_TYPE),
                        getString(cursor, SQLiteHelper.KEY_ENCRYPTED_KEY),
                        getTimestamp(cursor, SQLiteHelper.KEY_START_TIME),
                        getTimestamp(cursor, SQLiteHelper.KEY_END_TIME),
                        getString(cursor, SQLiteHelper.KEY_LOCK_OPTION),
                        getString(cursor, SQLiteHelper.KEY_OWNER_ID)));
            }
        }
        return keys;
    }

    private static ContentValues keyValues(Key key) {
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.KEY_NAME, key.getName());
        values.put(SQLiteHelper.KEY_LOCK_DEVICE_NAME, key.getLockDeviceName());
        values.put(SQLiteHelper.KEY_MASTER_ID, key.getMasterID());
        values.put(SQLiteHelper.KEY_ASSIGNED_SLOT, key.getAssignedSlot());
        values.put(SQLiteHelper.KEY_UUID, key.getUuid());
        values.put(SQLiteHelper.KEY_TYPE, key.getType());
        values.put(SQLiteHelper.KEY_ENCRYPTED_KEY, key.getEncryptedKey());
        putTimestamp(values, SQLiteHelper.KEY_START_TIME, key.getStartTime());
        putTimestamp(values, SQLiteHelper.KEY_END_TIME, key.getEndTime());
        values.put(SQLiteHelper.KEY_LOCK_OPTION, key.getLockOption());
        values.put(SQLiteHelper.KEY_OWNER_ID, key.getOwnerID());
        return values;
    }

    /* ---------- record_table ---------- */

    /**
     * Returns every record, newest event first; each carries its row id as eventID.
     */
    public static ArrayList<Record> getRecordList() {
        ArrayList<Record> records = new ArrayList<>();
        try (Cursor cursor = database().query(SQLiteHelper.RECORD_TABLE, null, null, null, null, null,
                SQLiteHelper.EVENT_TIME + " DESC, " + SQLiteHelper.EVENT_ID + " DESC")) {
            while (cursor.moveToNext()) {
                Record record = new Record();
                record.setEventID(getInteger(cursor, SQLiteHelper.EVENT_ID));
                record.setEventDetail(getString(cursor, SQLiteHelper.EVENT_DETAIL));
                record.setEventDevice(getString(cursor, SQLiteHelper.EVENT_DEVICE));
                record.setEventName(getString(cursor, SQLiteHelper.EVENT_NAME));
                record.setEventTime(getTimestamp(cursor, SQLiteHelper.EVENT_TIME));
                record.setEventType(getString(cursor, SQLiteHelper.EVENT_TYPE));
                records.add(record);
            }
        }
        return records;
    }

    /**
     * Adds the record as a new row; the table gives it its id, the record's eventID is not used.
     */
    public static void insertRecord(Record record) {
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.EVENT_DETAIL, record.getEventDetail());
        values.put(SQLiteHelper.EVENT_DEVICE, record.getEventDevice());
        values.put(SQLiteHelper.EVENT_NAME, record.getEventName());
        putTimestamp(values, SQLiteHelper.EVENT_TIME, record.getEventTime());
        values.put(SQLiteHelper.EVENT_TYPE, record.getEventType());
        database().insert(SQLiteHelper.RECORD_TABLE, null, values);
    }

    /* ---------- task_table ---------- */

    /**
     * Returns every task, in the order they were added.
     */
    public static ArrayList<Task> getAllTaskList() {
        ArrayList<Task> tasks = new ArrayList<>();
        try (Cursor cursor = database().query(SQLiteHelper.TASK_TABLE, null, null, null, null, null,
                SQLiteHelper.TASK_ID)) {
            while (cursor.moveToNext()) {
                Task task = new Task();
                task.setEvent(getString(cursor, SQLiteHelper.TASK_EVENT));
                task.setKeyEncryptedID(getString(cursor, SQLiteHelper.TASK_KEY_ENCRYPTEDID));
                task.setKeyID(getString(cursor, SQLiteHelper.TASK_KEY_ID));
                task.setAssignedSlot(getInteger(cursor, SQLiteHelper.TASK_ASSIGNED_SLOT));
                task.setLockID(getString(cursor, SQLiteHelper.TASK_LOCK_ID));
                task.setMessage(getString(cursor, SQLiteHelper.TASK_MESSAGE));
                tasks.add(task);
            }
        }
        return tasks;
    }

    public static void insertTask(Task task) {
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.TASK_EVENT, task.getEvent());
        values.put(SQLiteHelper.TASK_KEY_ENCRYPTEDID, task.getKeyEncryptedID());
        values.put(SQLiteHelper.TASK_KEY_ID, task.getKeyID());
        values.put(SQLiteHelper.TASK_ASSIGNED_SLOT, task.getAssignedSlot());
        values.put(SQLiteHelper.TASK_LOCK_ID, task.getLockID());
        values.put(SQLiteHelper.TASK_MESSAGE, task.getMessage());
        database().insert(SQLiteHelper.TASK_TABLE, null, values);
    }

    /**
     * Deletes the tasks whose event, key id, slot and lock equal the given task's; a null field
     * matches only NULL in its column. For example, a task with only the event "deleteKey" set
     * deletes no task that has a key id.
     */
    public static void deleteTask(Task task) {
        String[] columns = {SQLiteHelper.TASK_EVENT, SQLiteHelper.TASK_KEY_ID,
                SQLiteHelper.TASK_ASSIGNED_SLOT, SQLiteHelper.TASK_LOCK_ID};
        Object[] fields = {task.getEvent(), task.getKeyID(), task.getAssignedSlot(), task.getLockID()};

        StringBuilder selection = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                selection.append(" AND ");
            }
            if (fields[i] == null) {
                selection.append(columns[i]).append(" IS NULL");
            } else {
                selection.append(columns[i]).append(" = ?");
                args.add(fields[i].toString());
            }
        }
        int count = database().delete(SQLiteHelper.TASK_TABLE, selection.toString(), args.toArray(new String[0]));
        Log.d(logTitle, "deleteTask event=" + task.getEvent() + " slot=" + task.getAssignedSlot() + " deleted=" + count);
    }

    /* ---------- tempkey_table ---------- */

    /**
     * Returns the temporary key stored for the lock with this device name, or null when there is
     * none.
     */
    public static TempKey getTempKey(String lockDeviceName) {
        try (Cursor cursor = database().query(SQLiteHelper.TEMPKEY_TABLE, null,
                SQLiteHelper.TEMPKEY_LOCK_ID + " = ?", new String[]{lockDeviceName},
                null, null, SQLiteHelper.TEMPKEY_ID, "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            TempKey tempKey = new TempKey();
            tempKey.setAssignedSlot(getInteger(cursor, SQLiteHelper.TEMPKEY_ASSIGNED_SLOT));
            tempKey.setEncryptKey(getString(cursor, SQLiteHelper.TEMPKEY_ENCRYPT_KEY));
            return tempKey;
        }
    }

    public static void deleteAllTempKey() {
        database().delete(SQLiteHelper.TEMPKEY_TABLE, null, null);
    }

    /* ---------- color_code_table ---------- */

    /**
     * Returns the colour code of the lock with this device name, or null when there is none. If
     * the lock was registered more than once, the newest row is returned.
     */
    public static ColorCode getColorCode(String lockDeviceName) {
        try (Cursor cursor = database().query(SQLiteHelper.COLOR_CODE_TABLE, null,
                SQLiteHelper.COLOR_CODE_LOCK_ID + " = ?", new String[]{lockDeviceName},
                null, null, SQLiteHelper.COLOR_CODE_ID + " DESC", "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ColorCode colorCode = new ColorCode();
            colorCode.setLockId(getString(cursor, SQLiteHelper.COLOR_CODE_LOCK_ID));
            colorCode.setCode1(getString(cursor, SQLiteHelper.COLOR_CODE_1));
            colorCode.setCode2(getString(cursor, SQLiteHelper.COLOR_CODE_2));
            colorCode.setCode3(getString(cursor, SQLiteHelper.COLOR_CODE_3));
            colorCode.setCode4(getString(cursor, SQLiteHelper.COLOR_CODE_4));
            colorCode.setCode5(getString(cursor, SQLiteHelper.COLOR_CODE_5));
            colorCode.setCode6(getString(cursor, SQLiteHelper.COLOR_CODE_6));
            colorCode.setCode7(getString(cursor, SQLiteHelper.COLOR_CODE_7));
            colorCode.setCode8(getString(cursor, SQLiteHelper.COLOR_CODE_8));
            return colorCode;
        }
    }

    public static void insertColorCode(ColorCode colorCode) {
        database().insert(SQLiteHelper.COLOR_CODE_TABLE, null, colorCodeValues(colorCode));
    }

    /**
     * Writes the eight codes into the row of the colour code's lock.
     */
    public static void updateColorCode(ColorCode colorCode) {
        database().update(SQLiteHelper.COLOR_CODE_TABLE, colorCodeValues(colorCode),
                SQLiteHelper.COLOR_CODE_LOCK_ID + " = ?", new String[]{colorCode.getLockId()});
    }

    private static ContentValues colorCodeValues(ColorCode colorCode) {
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.COLOR_CODE_LOCK_ID, colorCode.getLockId());
        values.put(SQLiteHelper.COLOR_CODE_1, colorCode.getCode1());
        values.put(SQLiteHelper.COLOR_CODE_2, colorCode.getCode2());
        values.put(SQLiteHelper.COLOR_CODE_3, colorCode.getCode3());
        values.put(SQLiteHelper.COLOR_CODE_4, colorCode.getCode4());
        values.put(SQLiteHelper.COLOR_CODE_5, colorCode.getCode5());
        values.put(SQLiteHelper.COLOR_CODE_6, colorCode.getCode6());
        values.put(SQLiteHelper.COLOR_CODE_7, colorCode.getCode7());
        values.put(SQLiteHelper.COLOR_CODE_8, colorCode.getCode8());
        return values;
    }

    /* ---------- column helpers ---------- */

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static Integer getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    private static Double getDouble(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getDouble(index);
    }

    private static Timestamp getTimestamp(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : new Timestamp(cursor.getLong(index));
    }

    /**
     * Stores the time as epoch milliseconds, or NULL for a null time.
     */
    private static void putTimestamp(ContentValues values, String column, Timestamp time) {
        if (time == null) {
            values.putNull(column);
        } else {
            values.put(column, time.getTime());
        }
    }
}
