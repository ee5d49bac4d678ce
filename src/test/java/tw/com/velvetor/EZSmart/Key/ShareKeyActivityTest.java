/*
 * Runs one end-to-end scenario under Robolectric. The setup is a registered lock with its owner
 * key in slot 1 and a guest key in slot 2. The app is launched through PhoneHost, and the settings
 * screen, the key list and a key screen are opened in turn. Each new screen is taken with
 * PhoneHost.follow and left with PhoneHost.back, while PhoneHost.run lets the app and the
 * LockDevice work between steps. The checks cover database rows, list texts, the task queue and
 * the LockDevice's key slots.
 */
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
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.LockDevice;
import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.Lock.UpdateLockActivityTest;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.model.Key;

/**
 * The owner opens the lock's key list, renames a guest key and removes it; while connected
 * LockService sends the removal to the lock, which frees the slot and confirms.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareKeyActivityTest {

    /**
     * Used both as the LockDevice name and as the database lookup key.
     */
    private static final String LOCK = "eLock_C01";

    @Test
    public void ownerRenamesAndRemovesAGuestKey() throws Exception {
        PhoneHost.start();
        LockDevice device = PhoneHost.registeredLock(LOCK);
        // The lock's first key gets a name so the list shows it as text.
        Key owner = DbAdapter.getKeyListForLock(LOCK).get(0);
        owner.setName("Owner key");
        DbAdapter.updateKey(owner);
        // The same bytes are stored for the guest key below, so the lock and the database hold the
        // same key in slot 2.
        device.keys[2] = new byte[]{0x55, 0x66, 0x77, 0x08};
        long now = System.currentTimeMillis();
        // The key is valid from now minus 3,600,000 ms (one hour) to now plus 86,400,000 ms (one
        // day), so it is current while the test runs.
        String guest = PhoneHost.insertKey(LOCK, "Guest", 2, "G", "another-owner", device.keys[2], now - 3600_000,
                now + 86400_000);
        device.powerOn();

        ActivityController<Activity> update = UpdateLockActivityTest.openSettings(PhoneHost.launch());
        PhoneHost.run(5);
        update.get().findViewById(R.id.shareLinearView).performClick();
        ActivityController<Activity> share = PhoneHost.follow(update);
        assertTrue(PhoneHost.texts(share.get()).containsAll(List.of("Owner key", "Guest")));

        // Rename: type the new name, leave with the toolbar's Up.
        ActivityController<Activity> key = openKey(share, 1);
        ((EditText) key.get().findViewById(R.id.updateKeyNameText)).setText("Anna");
        clickUp(key.get());
        assertTrue(key.get().isFinishing());
        PhoneHost.back(key, share);
        assertEquals("Anna", DbAdapter.getKeyUsingUUID(guest).getName());
        assertTrue(PhoneHost.texts(share.get()).contains("Anna"));

        // Remove: the key row goes at once, the task waits for the lock.
        key = openKey(share, 1);
        key.get().findViewById(R.id.removeKeyButton).performClick();
        assertEquals(40, shadowOf(key.get()).getResultCode());
        assertTrue(key.get().isFinishing());
        PhoneHost.back(key, share);
        assertNull(DbAdapter.getKeyUsingUUID(guest));
        assertFalse(PhoneHost.texts(share.get()).contains("Anna"));
        assertEquals("deleteKey", DbAdapter.getAllTaskList().get(0).getEvent());
        // Slot 2 is still filled at this point, so the lock has not yet received the removal.
        assertNotNull(device.keys[2]);

        // Gives the app time to send the queued deleteKey task and get the lock's confirmation.
        PhoneHost.run(12);
        assertNull(device.keys[2]);
        assertNotNull(device.keys[1]);
        assertTrue(DbAdapter.getAllTaskList().isEmpty());
        assertTrue(device.isConnected());
        // Only the owner key's row remains.
        assertEquals(1, ((RecyclerView) share.get().findViewById(R.id.shareKeyList)).getAdapter().getItemCount());
    }

    /**
     * row is a RecyclerView child index, so it counts only rows that have been laid out.
     */
    private static ActivityController<Activity> openKey(ActivityController<Activity> share, int row) throws Exception {
        RecyclerView rows = share.get().findViewById(R.id.shareKeyList);
        rows.getChildAt(row).findViewById(R.id.shareNavButton).performClick();
        return PhoneHost.follow(share);
    }

    /**
     * The Up control is an ImageButton child of the toolbar. Every ImageButton child found gets a
     * click.
     */
    private static void clickUp(Activity activity) {
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
    }
}
