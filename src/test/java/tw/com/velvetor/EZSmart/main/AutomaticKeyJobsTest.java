package tw.com.velvetor.EZSmart.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.LockDevice;
import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.Utilities;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.model.Key;
import tw.com.velvetor.EZSmart.model.Lock;
import tw.com.velvetor.EZSmart.model.Task;

/**
 * The jobs LockService does by itself: expired guest keys (J16), a guest key not valid yet (J17)
 * and the hands-free unlock (J18).
 */
@RunWith(RobolectricTestRunner.class)
public class AutomaticKeyJobsTest {

    private static final long HOUR = 3600_000;
    private static final byte[] KEY = {0x21, 0x32, 0x43, 0x54};

    /**
     * J16: my guest key for a friend's lock has expired; the minute's check removes the key and
     * the lock while I look at its control screen, and OK takes me back to the lock list.
     */
    @Test
    public void myExpiredGuestKeyRemovesTheLock() throws Exception {
        LockDevice device = sharedLock("eLock_C02", -2 * HOUR, -HOUR);
        ActivityController<Activity> main = PhoneHost.launch();
        ActivityController<Activity> control = openControl(main);
        PhoneHost.run(5);
        assertTrue(device.isConnected());

        PhoneHost.run(56);
        assertEquals(List.of("Key not valid", "My guest key has been removed from this lock", "OK"),
                dialogTexts());
        assertNull(DbAdapter.getLock("eLock_C02"));
        assertTrue(DbAdapter.getAllKeyList().isEmpty());
        assertFalse(device.isConnected());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        PhoneHost.run(1);
        Intent next = shadowOf(control.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        control.pause();
        main.resume();
        PhoneHost.run(1);
        assertEquals(0, ((RecyclerView) main.get().findViewById(R.id.lockList)).getChildCount());
        assertFalse(PhoneHost.texts(main.get()).contains("eLock_C02"));
    }

    /**
     * J16, keys I gave out: an expired guest key becomes a deleteKey task unless a task already
     * holds its slot; a guest key still valid and a family key stay. With no lock connected the
     * task waits.
     */
    @Test
    public void expiredKeysIGaveOutBecomeDeleteTasks() throws Exception {
        PhoneHost.start();
        DbAdapter.init(RuntimeEnvironment.getApplication());
        String me = DbAdapter.getSetting().getOwnerID();
        long now = System.currentTimeMillis();
        insertLock("eLock_C05", me);
        insertKey("eLock_C05", "Owner key", 1, "A", me, now, now);
        insertKey("eLock_C05", "Bob", 2, "G", "bob", now - 2 * HOUR, now - HOUR);
        insertKey("eLock_C05", "Carol", 3, "G", "carol", now - HOUR, now + HOUR);
        insertKey("eLock_C05", "Dan", 4, "M", "dan", now - 2 * HOUR, now - HOUR);
        insertKey("eLock_C05", "Eve", 6, "G", "eve", now - 2 * HOUR, now - HOUR);
        Task pending = new Task();
        pending.setEvent("deleteKey");
        pending.setLockID("eLock_C05");
        pending.setAssignedSlot(6);
        pending.setMessage("earlier");
        DbAdapter.insertTask(pending);

        PhoneHost.launch();
        PhoneHost.run(66);

        List<String> names = new ArrayList<>();
        for (Key key : DbAdapter.getKeyListForLock("eLock_C05")) {
            names.add(key.getName());
        }
        assertEquals(List.of("Owner key", "Carol", "Dan", "Eve"), names);
        List<Task> tasks = DbAdapter.getAllTaskList();
        assertEquals(2, tasks.size());
        Task bob = tasks.get(1);
        assertEquals("deleteKey", bob.getEvent());
        assertEquals("eLock_C05", bob.getLockID());
        assertEquals(2, (int) bob.getAssignedSlot());
        assertEquals("Bob", bob.getMessage());
        assertEquals(Utilities.getHex(KEY), bob.getKeyEncryptedID());
        assertNotNull(DbAdapter.getLock("eLock_C05"));
    }

    /** J17: my guest key starts tomorrow, so the control screen refuses to connect. */
    @Test
    public void guestKeyNotValidYetRefusesTheControlScreen() throws Exception {
        LockDevice device = sharedLock("eLock_C03", 24 * HOUR, 48 * HOUR);
        String from = new SimpleDateFormat("MM/dd/yyyy HH:mm").format(
                DbAdapter.getKeyListForLock("eLock_C03").get(0).getStartTime());
        ActivityController<Activity> control = openControl(PhoneHost.launch());
        PhoneHost.run(3);

        assertEquals(List.of("Key not valid", "This key is valid from " + from, "OK"), dialogTexts());
        assertFalse(device.isConnected());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        PhoneHost.run(1);
        assertTrue(control.get().isFinishing());
    }

    /**
     * J18: with touch and near-field unlock on, choosing the lock on the main screen is enough:
     * once connected and authenticated it is unlocked, with no button pressed.
     */
    @Test
    public void chosenLockUnlocksWithoutAButton() throws Exception {
        PhoneHost.start();
        DbAdapter.init(RuntimeEnvironment.getApplication());
        String me = DbAdapter.getSetting().getOwnerID();
        LockDevice device = new LockDevice("eLock_C04", "00:11:22:33:44:04", "123456");
        device.keys[1] = KEY;
        insertLock("eLock_C04", me);
        long now = System.currentTimeMillis();
        insertKey("eLock_C04", "Owner key", 1, "A", me, now, now);
        device.powerOn();

        ActivityController<Activity> main = PhoneHost.launch();
        ((RecyclerView) main.get().findViewById(R.id.lockList)).getChildAt(0).performClick();
        PhoneHost.run(5);

        assertTrue(device.doorOpen);
        assertTrue(Core.getInstance().isSecurityPassed());
        View button = main.get().findViewById(R.id.controlButton);
        assertEquals(R.mipmap.ic_unlock, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    /** A lock someone shared with me: my guest key in slot 3, valid between the given offsets. */
    private static LockDevice sharedLock(String name, long startOffset, long endOffset) {
        PhoneHost.start();
        DbAdapter.init(RuntimeEnvironment.getApplication());
        LockDevice device = new LockDevice(name, "00:11:22:33:44:" + name.substring(name.length() - 2), "123456");
        device.keys[3] = KEY;
        insertLock(name, "friend");
        long now = System.currentTimeMillis();
        insertKey(name, "My guest key", 3, "G", DbAdapter.getSetting().getOwnerID(), now + startOffset, now + endOffset);
        device.powerOn();
        return device;
    }

    private static ActivityController<Activity> openControl(ActivityController<Activity> main) throws Exception {
        RecyclerView rows = main.get().findViewById(R.id.lockList);
        rows.getChildAt(0).findViewById(R.id.lockTypeImageView).performClick();
        return PhoneHost.follow(main);
    }

    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        texts.add(((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        texts.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        texts.add(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        return texts;
    }

    /** The lock row as LockService's registration stores it. */
    private static void insertLock(String name, String ownerId) {
        Lock lock = new Lock();
        lock.setName(name);
        lock.setDeviceName(name);
        lock.setAutoLockTime(30);
        lock.setBatteryLevel(999);
        lock.setEditable(1);
        lock.setOwnerID(ownerId);
        lock.setRegistered(1);
        lock.setTouchRange(70);
        lock.setTouchEnabled(1);
        lock.setNearFieldRange(70);
        lock.setNearFieldEnabled(1);
        lock.setOutSaveZone(0);
        lock.setIndoor(0);
        lock.setLatitude(0.0);
        lock.setLongitude(0.0);
        lock.setIndoorUnlockOnce(0);
        lock.setPasscode("123456");
        lock.setSensitivity(0xA3);
        lock.setUuid(UUID.randomUUID().toString());
        DbAdapter.insertLock(lock);
    }

    private static void insertKey(String lock, String name, int slot, String type, String ownerId, long start, long end) {
        DbAdapter.insertKey(new Key(name, lock, "NONE", UUID.randomUUID().toString(), slot, type,
                Utilities.getHex(KEY), new Timestamp(start), new Timestamp(end), "Both", ownerId));
    }
}
