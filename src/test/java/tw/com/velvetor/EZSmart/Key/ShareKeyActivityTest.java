package tw.com.velvetor.EZSmart.Key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;

import standin.LockDevice;
import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.Utilities;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.model.Key;
import tw.com.velvetor.EZSmart.model.Lock;

/**
 * J15: the owner opens the lock's key list, renames a guest key and removes it; while connected
 * LockService sends the removal to the lock, which frees the slot and confirms.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareKeyActivityTest {

    private static final String LOCK = "eLock_C01";

    @Test
    public void ownerRenamesAndRemovesAGuestKey() throws Exception {
        PhoneHost.start();
        DbAdapter.init(RuntimeEnvironment.getApplication());
        LockDevice device = new LockDevice(LOCK, "00:11:22:33:44:55", "123456");
        device.keys[1] = new byte[]{0x11, 0x22, 0x33, 0x44};
        device.keys[2] = new byte[]{0x55, 0x66, 0x77, 0x08};
        insertLock(DbAdapter.getSetting().getOwnerID());
        long now = System.currentTimeMillis();
        insertKey("Owner key", 1, "A", DbAdapter.getSetting().getOwnerID(), device.keys[1], now, now);
        String guest = insertKey("Guest", 2, "G", "another-owner", device.keys[2], now - 3600_000, now + 86400_000);
        device.powerOn();

        ActivityController<Activity> main = PhoneHost.launch();
        ((RecyclerView) main.get().findViewById(R.id.lockList)).getChildAt(0).findViewById(R.id.actionButton).performClick();
        ActivityController<Activity> update = PhoneHost.follow(main);
        PhoneHost.run(5);
        update.get().findViewById(R.id.shareLinearView).performClick();
        ActivityController<Activity> share = PhoneHost.follow(update);
        assertTrue(PhoneHost.texts(share.get()).containsAll(List.of("Owner key", "Guest")));

        // Rename: type the new name, leave with the toolbar's Up.
        ActivityController<Activity> key = openKey(share, 1);
        ((EditText) key.get().findViewById(R.id.updateKeyNameText)).setText("Anna");
        clickUp(key.get());
        back(key, share);
        assertEquals("Anna", DbAdapter.getKeyUsingUUID(guest).getName());
        assertTrue(PhoneHost.texts(share.get()).contains("Anna"));

        // Remove: the key row goes at once, the task waits for the lock.
        key = openKey(share, 1);
        key.get().findViewById(R.id.removeKeyButton).performClick();
        assertEquals(40, shadowOf(key.get()).getResultCode());
        back(key, share);
        assertNull(DbAdapter.getKeyUsingUUID(guest));
        assertFalse(PhoneHost.texts(share.get()).contains("Anna"));
        assertEquals("deleteKey", DbAdapter.getAllTaskList().get(0).getEvent());
        assertNotNull(device.keys[2]);

        PhoneHost.run(12);
        assertNull(device.keys[2]);
        assertNotNull(device.keys[1]);
        assertTrue(DbAdapter.getAllTaskList().isEmpty());
        assertTrue(device.isConnected());
        assertEquals(1, ((RecyclerView) share.get().findViewById(R.id.shareKeyList)).getAdapter().getItemCount());
    }

    private static ActivityController<Activity> openKey(ActivityController<Activity> share, int row) throws Exception {
        RecyclerView rows = share.get().findViewById(R.id.shareKeyList);
        rows.getChildAt(row).findViewById(R.id.shareNavButton).performClick();
        return PhoneHost.follow(share);
    }

    /** The key screen closes: its result reaches the list, which comes back to the front. */
    private static void back(ActivityController<Activity> key, ActivityController<Activity> share) {
        assertTrue(key.get().isFinishing());
        key.pause();
        shadowOf(share.get()).receiveResult(shadowOf(share.get()).getNextStartedActivityForResult().intent,
                shadowOf(key.get()).getResultCode(), null);
        share.resume();
        key.stop().destroy();
        PhoneHost.run(1);
    }

    private static void clickUp(Activity activity) {
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
    }

    /** The lock row as LockService's registration stores it. */
    private static void insertLock(String ownerId) {
        Lock lock = new Lock();
        lock.setName(LOCK);
        lock.setDeviceName(LOCK);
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

    private static String insertKey(String name, int slot, String type, String ownerId, byte[] key, long start, long end) {
        String uuid = UUID.randomUUID().toString();
        DbAdapter.insertKey(new Key(name, LOCK, "NONE", uuid, slot, type, Utilities.getHex(key),
                new Timestamp(start), new Timestamp(end), "Both", ownerId));
        return uuid;
    }
}
