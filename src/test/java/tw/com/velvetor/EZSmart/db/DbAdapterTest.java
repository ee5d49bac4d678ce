/*
 * Round trips every model (locks, keys, the setting, records, tasks and colour codes) through
 * DbAdapter. Each test inserts rows and reads them back. It then compares every getter of what it
 * wrote with what comes back, using the reflective assertSameFields, before checking updates,
 * queries and deletes. The counts asserted assume each test starts with no rows.
 */
package tw.com.velvetor.EZSmart.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import tw.com.velvetor.EZSmart.model.ColorCode;
import tw.com.velvetor.EZSmart.model.Key;
import tw.com.velvetor.EZSmart.model.Lock;
import tw.com.velvetor.EZSmart.model.Record;
import tw.com.velvetor.EZSmart.model.Setting;
import tw.com.velvetor.EZSmart.model.Task;

/**
 * Round trips of every model through DbAdapter over SQLiteHelper's schema.
 */
@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

    @Before
    public void setUp() {
        // Every DbAdapter call below needs this first, and each test runs on its own application.
        DbAdapter.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void locksRoundTripUpdateAndDeleteWithTheirKeys() throws Exception {
        Lock full = lock("eLock_K01");
        full.setLatitude(25.0330571);
        full.setLongitude(121.5654177);
        full.setKeypadName3("Back door");
        full.setKeypadCode5("135790");
        // Only two fields are set, so the round trip also shows that unset fields come back null
        // rather than as defaults.
        Lock sparse = new Lock();
        sparse.setDeviceName("eLock_C02");
        sparse.setName("Garage");
        DbAdapter.insertLock(full);
        DbAdapter.insertLock(sparse);
        DbAdapter.insertKey(key("eLock_K01", 1, "A"));
        DbAdapter.insertKey(key("eLock_C02", 1, "A"));

        assertSameFields(full, DbAdapter.getLock("eLock_K01"));
        assertSameFields(sparse, DbAdapter.getLock("eLock_C02"));
        // A device name with no row gives null, not an empty Lock.
        assertNull(DbAdapter.getLock("eLock_X9"));
        assertEquals("eLock_K01", DbAdapter.getLockList().get(0).getDeviceName());

        // The update changes plain values and clears a stored latitude, so it must write nulls
        // back, not just skip them.
        full.setName("Front door");
        full.setBatteryLevel(35);
        full.setIndoor(1);
        full.setLatitude(null);
        DbAdapter.updateLock(full);
        assertSameFields(full, DbAdapter.getLock("eLock_K01"));
        // The other lock is unchanged, so the update touches only the row with its own device
        // name.
        assertSameFields(sparse, DbAdapter.getLock("eLock_C02"));

        DbAdapter.deleteLock("eLock_K01");
        assertNull(DbAdapter.getLock("eLock_K01"));
        // Deleting a lock by device name also removes the key inserted for it.
        assertEquals(0, DbAdapter.getKeyListForLock("eLock_K01").size());
        assertEquals(1, DbAdapter.getLockList().size());
        DbAdapter.deleteLock(DbAdapter.getLock("eLock_C02"));
        assertEquals(0, DbAdapter.getLockList().size());
        assertEquals(0, DbAdapter.getAllKeyList().size());
    }

    @Test
    public void keysRoundTripQueryUpdateAndDelete() throws Exception {
        Key owner = key("eLock_P01", 1, "A");
        Key guest = key("eLock_P01", 2, "G");
        // A null end time must survive the round trip.
        guest.setEndTime(null);
        Key fob = key("eLock_P01", 5, "F");
        DbAdapter.insertKey(owner);
        DbAdapter.insertKey(guest);
        DbAdapter.insertKey(fob);
        // A key for another lock, so the per-lock queries must filter on the lock's device name.
        DbAdapter.insertKey(key("eLock_C02", 6, "F"));

        List<Key> keys = DbAdapter.getKeyListForLock("eLock_P01");
        // All three keys of eLock_P01 come back, the fob included, but not the eLock_C02 key.
        assertEquals(3, keys.size());
        assertSameFields(owner, keys.get(0));
        assertSameFields(guest, keys.get(1));
        // Only the key of type "F" is returned here.
        List<Key> fobs = DbAdapter.getKeyFobListForLock("eLock_P01");
        assertEquals(1, fobs.size());
        assertSameFields(fob, fobs.get(0));
        assertSameFields(guest, DbAdapter.getKeyUsingUUID(guest.getUuid()));
        assertNull(DbAdapter.getKeyUsingUUID("no-such-uuid"));

        guest.setName("Cleaner");
        // The end time has a non-zero millisecond part, so the read-back shows milliseconds are
        // kept.
        guest.setEndTime(new Timestamp(1767225600999L));
        DbAdapter.updateKey(guest);
        assertSameFields(guest, DbAdapter.getKeyUsingUUID(guest.getUuid()));
        assertSameFields(owner, DbAdapter.getKeyUsingUUID(owner.getUuid()));

        DbAdapter.deleteKey(guest);
        assertNull(DbAdapter.getKeyUsingUUID(guest.getUuid()));
        assertEquals(2, DbAdapter.getKeyListForLock("eLock_P01").size());
        // Owner, fob and the eLock_C02 key are left.
        assertEquals(3, DbAdapter.getAllKeyList().size());
    }

    @Test
    public void settingIsMadeOnceAndUpdated() {
        // The first call makes the setting, with an owner ID that UUID.fromString accepts, and no
        // selected lock yet.
        Setting first = DbAdapter.getSetting();
        assertNotNull(UUID.fromString(first.getOwnerID()));
        assertNull(first.getLastSelectedLockID());
        // A second call returns the same owner ID, so the setting is made only once.
        assertEquals(first.getOwnerID(), DbAdapter.getSetting().getOwnerID());

        first.setLastSelectedLockID("eLock_C01");
        DbAdapter.updateSetting(first);
        Setting again = DbAdapter.getSetting();
        assertEquals(first.getOwnerID(), again.getOwnerID());
        assertEquals("eLock_C01", again.getLastSelectedLockID());
    }

    @Test
    public void recordsTasksAndColourCodesRoundTrip() throws Exception {
        // Inserted out of time order: oldest, newest, then the middle one.
        Record older = record("opened", 1700000000123L);
        Record newest = record("closed", 1700000600456L);
        Record middle = record("opened again", 1700000300789L);
        DbAdapter.insertRecord(older);
        DbAdapter.insertRecord(newest);
        DbAdapter.insertRecord(middle);
        // The list comes back newest first: times ...600456, ...300789, then ...000123.
        List<Record> records = DbAdapter.getRecordList();
        assertEquals(3, records.size());
        assertNotNull(records.get(0).getEventID());
        // The database assigns the event ID and the built Record has none, so it is cleared before
        // comparing all other fields.
        records.get(0).setEventID(null);
        assertSameFields(newest, records.get(0));
        assertEquals(middle.getEventTime(), records.get(1).getEventTime());
        assertEquals(older.getEventTime(), records.get(2).getEventTime());

        Task slot3 = task("deleteKey", "eLock_P01", 3);
        Task slot4 = task("deleteKey", "eLock_P01", 4);
        // A task with no lock ID, to show null round trips.
        Task autoLock = task("updateAutoLockTime", null, 1);
        DbAdapter.insertTask(slot3);
        DbAdapter.insertTask(slot4);
        DbAdapter.insertTask(autoLock);
        List<Task> tasks = DbAdapter.getAllTaskList();
        assertEquals(3, tasks.size());
        // Tasks come back in insertion order, so slot3 is first and autoLock last.
        assertSameFields(slot3, tasks.get(0));
        assertSameFields(autoLock, tasks.get(2));
        DbAdapter.deleteTask(tasks.get(0));
        DbAdapter.deleteTask(tasks.get(2));
        tasks = DbAdapter.getAllTaskList();
        assertEquals(1, tasks.size());
        // Deleting the first and last leaves only the middle task.
        assertSameFields(slot4, tasks.get(0));

        // Only codes 1, 4 and 8 are set; the rest must come back null.
        ColorCode colours = new ColorCode();
        colours.setLockId("eLock_P01");
        colours.setCode1("green");
        colours.setCode4("red");
        colours.setCode8("blue");
        DbAdapter.insertColorCode(colours);
        assertSameFields(colours, DbAdapter.getColorCode("eLock_P01"));
        colours.setCode4("green");
        DbAdapter.updateColorCode(colours);
        assertSameFields(colours, DbAdapter.getColorCode("eLock_P01"));
        // A lock with no colour code row gives null.
        assertNull(DbAdapter.getColorCode("eLock_C02"));
    }

    /** Every field a registration or a settings change sets. */
    private static Lock lock(String deviceName) {
        // Every field a registration or settings change sets is filled, so assertSameFields covers
        // each column.
        Lock lock = new Lock();
        lock.setDeviceName(deviceName);
        lock.setName(deviceName);
        lock.setAutoLockTime(30);
        lock.setBatteryLevel(999);
        lock.setEditable(1);
        lock.setOwnerID(UUID.randomUUID().toString());
        lock.setRegistered(1);
        lock.setSensitivity(0xA3);
        lock.setTouchEnabled(1);
        lock.setNearFieldEnabled(0);
        lock.setTouchRange(70);
        lock.setNearFieldRange(65);
        lock.setVersion("060117");
        lock.setUuid(UUID.randomUUID().toString());
        lock.setKeypadName1("Main");
        lock.setKeypadCode1("123456");
        lock.setOutSaveZone(0);
        lock.setIndoor(0);
        lock.setIndoorUnlockOnce(1);
        lock.setPasscode("654321");
        return lock;
    }

    private static Key key(String lockDeviceName, int slot, String type) {
        // The slot goes into the name, the encrypted ID and the start time, so the keys of one
        // lock differ in each of these.
        return new Key(lockDeviceName + " key " + slot, lockDeviceName, "NONE", UUID.randomUUID().toString(), slot, type,
                "1A2B3C4" + slot, new Timestamp(1700000000000L + slot), new Timestamp(1800000000321L), "Both", "owner-" + slot);
    }

    private static Record record(String detail, long time) {
        // Only the event ID is left unset; the database fills it in.
        Record record = new Record();
        record.setEventName("Open lock");
        record.setEventDetail(detail);
        record.setEventDevice("eLock_C01");
        record.setEventType("Operation");
        record.setEventTime(new Timestamp(time));
        return record;
    }

    private static Task task(String event, String lockID, int slot) {
        Task task = new Task();
        task.setEvent(event);
        task.setLockID(lockID);
        task.setAssignedSlot(slot);
        // A fresh random key ID per task, with the slot in the encrypted ID and the message.
        task.setKeyID(UUID.randomUUID().toString());
        task.setKeyEncryptedID("0A0B0C0" + slot);
        task.setMessage("key " + slot);
        return task;
    }

    /** Compares what every getter of the model returns. */
    private static void assertSameFields(Object expected, Object actual) throws Exception {
        assertNotNull(actual);
        List<String> names = new ArrayList<>();
        // Only the getters declared on the class itself are compared, not inherited ones.
        for (Method getter : expected.getClass().getDeclaredMethods()) {
            if (getter.getName().startsWith("get") && getter.getParameterCount() == 0) {
                names.add(getter.getName());
                // The getter's name is the failure message, so a mismatch names the field, and
                // values are compared with equals.
                assertEquals(getter.getName(), getter.invoke(expected), getter.invoke(actual));
            }
        }
        // Fails if the class has no getters, so the comparison cannot pass without checking
        // anything.
        assertFalse(names.isEmpty());
    }
}
