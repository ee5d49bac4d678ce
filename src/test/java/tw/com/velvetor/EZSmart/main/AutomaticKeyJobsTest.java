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

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import standin.LockDevice;
import tw.com.velvetor.EZSmart.Lock.ControlLockActivityTest;
import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.Utilities;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.model.Key;
import tw.com.velvetor.EZSmart.model.Lock;
import tw.com.velvetor.EZSmart.model.Task;

/**
 * The jobs LockService does by itself: expired guest keys, a guest key not valid yet and the
 * hands-free unlock.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomaticKeyJobsTest {

    private static final long HOUR = 3600_000;
    private static final byte[] KEY = {0x21, 0x32, 0x43, 0x54};

    /**
     * My guest key for a friend's lock has expired; the minute's check removes the key and
     * the lock while I look at its control screen, and OK takes me back to the lock list.
     */
    @Test
    public void myExpiredGuestKeyRemovesTheLock() throws Exception {
        LockDevice device = sharedLock("eLock_C02", -2 * HOUR, -HOUR);
        ActivityController<Activity> main = PhoneHost.launch();
        ActivityController<Activity> control = ControlLockActivityTest.openControl(main, 0);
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
     * With the app closed, LockService's checks stop when the app lets it go, so my expired
     * guest key stays until the app is opened again and its minute's check runs.
     */
    @Test
    public void serviceChecksStopWithTheAppAndStartWithItAgain() throws Exception {
        sharedLock("eLock_C07", -2 * HOUR, -HOUR);
        ActivityController<Activity> main = PhoneHost.launch();
        ((RecyclerView) main.get().findViewById(R.id.lockList)).getChildAt(0).performClick();
        PhoneHost.run(5);
        Field bound = MainActivity.class.getDeclaredField("mLockService");
        bound.setAccessible(true);
        LockService service = (LockService) bound.get(main.get());

        // The main screen, the service's only client, goes, so the system unbinds the service.
        main.pause().stop().destroy();
        service.onUnbind(new Intent(RuntimeEnvironment.getApplication(), LockService.class));
        PhoneHost.run(61);
        assertNotNull(DbAdapter.getLock("eLock_C07"));

        PhoneHost.launch();
        PhoneHost.run(61);
        assertNull(DbAdapter.getLock("eLock_C07"));
    }

    /**
     * Keys I gave out: an expired guest key becomes a deleteKey task unless a task already
     * holds its slot; a guest key still valid and a family key stay. With no lock connected the
     * task waits.
     */
    @Test
    public void expiredKeysIGaveOutBecomeDeleteTasks() throws Exception {
        PhoneHost.start();
        PhoneHost.registeredLock("eLock_C05");
        Key owner = DbAdapter.getKeyListForLock("eLock_C05").get(0);
        owner.setName("Owner key");
        DbAdapter.updateKey(owner);
        long now = System.currentTimeMillis();
        PhoneHost.insertKey("eLock_C05", "Bob", 2, "G", "bob", KEY, now - 2 * HOUR, now - HOUR);
        PhoneHost.insertKey("eLock_C05", "Carol", 3, "G", "carol", KEY, now - HOUR, now + HOUR);
        PhoneHost.insertKey("eLock_C05", "Dan", 4, "M", "dan", KEY, now - 2 * HOUR, now - HOUR);
        PhoneHost.insertKey("eLock_C05", "Eve", 6, "G", "eve", KEY, now - 2 * HOUR, now - HOUR);
        insertDeleteTask("eLock_C05", 6, "earlier");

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

    /**
     * On the lock, pending removals reach the connected lock one at a time, each
     * confirmed before the next; a removal for another lock waits for that lock.
     */
    @Test
    public void deleteTasksReachOnlyTheirOwnLockOneAtATime() throws Exception {
        PhoneHost.start();
        LockDevice device = PhoneHost.registeredLock("eLock_C63");
        PhoneHost.registeredLock("eLock_C81");
        device.keys[2] = KEY;
        device.keys[3] = KEY;
        device.keys[4] = KEY;
        insertDeleteTask("eLock_C81", 3, "Zoe");
        insertDeleteTask("eLock_C63", 2, "Tom");
        insertDeleteTask("eLock_C63", 4, "Uma");
        device.powerOn();
        ActivityController<Activity> main = PhoneHost.launch();
        ((RecyclerView) main.get().findViewById(R.id.lockList)).getChildAt(0).performClick();
        PhoneHost.run(15);

        assertNull(device.keys[2]);
        assertNull(device.keys[4]);
        assertNotNull(device.keys[3]);
        List<Task> tasks = DbAdapter.getAllTaskList();
        assertEquals(1, tasks.size());
        assertEquals("Zoe", tasks.get(0).getMessage());
    }

    /** My guest key starts tomorrow, so the control screen refuses to connect. */
    @Test
    public void guestKeyNotValidYetRefusesTheControlScreen() throws Exception {
        LockDevice device = sharedLock("eLock_C03", 24 * HOUR, 48 * HOUR);
        String from = new SimpleDateFormat("MM/dd/yyyy HH:mm").format(
                DbAdapter.getKeyListForLock("eLock_C03").get(0).getStartTime());
        ActivityController<Activity> control = ControlLockActivityTest.openControl(PhoneHost.launch(), 0);
        PhoneHost.run(3);

        assertEquals(List.of("Key not valid", "This key is valid from " + from, "OK"), dialogTexts());
        assertFalse(device.isConnected());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        PhoneHost.run(1);
        assertTrue(control.get().isFinishing());
    }

    /**
     * With touch and near-field unlock on, choosing the lock on the main screen is enough:
     * once connected and authenticated it is unlocked, with no button pressed.
     */
    @Test
    public void chosenLockUnlocksWithoutAButton() throws Exception {
        PhoneHost.start();
        LockDevice device = PhoneHost.registeredLock("eLock_C04");
        device.powerOn();

        ActivityController<Activity> main = PhoneHost.launch();
        ((RecyclerView) main.get().findViewById(R.id.lockList)).getChildAt(0).performClick();
        PhoneHost.run(5);

        assertTrue(device.doorOpen);
        assertTrue(Core.getInstance().isSecurityPassed());
        View button = main.get().findViewById(R.id.controlButton);
        assertEquals(R.mipmap.ic_unlock, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    /**
     * A lock someone shared with me: their lock, and on my phone only my guest key in slot 3,
     * valid between the given offsets.
     */
    private static LockDevice sharedLock(String name, long startOffset, long endOffset) {
        PhoneHost.start();
        LockDevice device = PhoneHost.registeredLock(name);
        Lock lock = DbAdapter.getLock(name);
        lock.setOwnerID("friend");
        DbAdapter.updateLock(lock);
        DbAdapter.deleteKey(DbAdapter.getKeyListForLock(name).get(0));
        device.keys[3] = KEY;
        long now = System.currentTimeMillis();
        PhoneHost.insertKey(name, "My guest key", 3, "G", DbAdapter.getSetting().getOwnerID(), KEY, now + startOffset,
                now + endOffset);
        device.powerOn();
        return device;
    }

    private static void insertDeleteTask(String lock, int slot, String keyName) {
        Task task = new Task();
        task.setEvent("deleteKey");
        task.setLockID(lock);
        task.setAssignedSlot(slot);
        task.setMessage(keyName);
        DbAdapter.insertTask(task);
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
}
