/*
 * Drives a registered lock's settings screen the way a user does, through PhoneHost: each test
 * starts a fresh app process, registers locks in the database together with the LockDevice objects
 * that answer for them, launches the app and opens the settings screen from the first list row.
 * App time moves only inside PhoneHost.run, so a connection, a write to the lock or a dialog
 * appears only after such a call. Results are read from three places: the LockDevice fields, the
 * rows DbAdapter returns, and the texts PhoneHost finds on screen.
 */
package tw.com.velvetor.EZSmart.Lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.LockDevice;
import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.model.Lock;

/**
 * A registered lock's settings screen, opened from the main list's row button as a user opens
 * it: changing the settings, removing the lock, registering a keyfob and the auto-lock limits
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateLockActivityTest {

    /**
     * registeredLock gives a name containing "_C" touch and near field both enabled (it matches
     * both ".*_[BTCKPHA].*" and ".*_[CD].*"), with auto-lock 30 and indoor 0, so a single click on
     * each switch in these tests flips it to the opposite value.
     */
    private static final String NAME = "eLock_C01";

    @Test
    public void changedSettingsAreStoredAndShownAgain() throws Exception {
        PhoneHost.start();
        LockDevice lock = PhoneHost.registeredLock(NAME);
        lock.powerOn();
        ActivityController<Activity> main = PhoneHost.launch();
        ActivityController<Activity> update = openSettings(main);
        // Three seconds of app time let the lock connect; before that the + button is refused with
        // a toast, as the auto-lock test shows.
        PhoneHost.run(3);
        Activity screen = update.get();

        ((EditText) screen.findViewById(R.id.updateNameEditText)).setText("Front door");
        // Save is pressed only for the name; the switches, seek bars and + that follow are found
        // stored with no second save, so each of them must write on its own.
        screen.findViewById(R.id.saveLockButton).performClick();
        assertEquals("Lock settings saved", ShadowToast.getTextOfLatestToast());
        // 30 + 1 = 31 s.
        screen.findViewById(R.id.btn_plus).performClick();
        screen.findViewById(R.id.touchUnlockSwitch).performClick();
        screen.findViewById(R.id.nearfieldSwitch).performClick();
        screen.findViewById(R.id.indoorSwitch).performClick();
        // The stored ranges come out as the progress plus 60: 25 gives 85 and 5 gives 65, and on
        // reopening the seek bars show 25 and 5 again.
        tap(screen.findViewById(R.id.touchUnlockSeekBar), 25);
        tap(screen.findViewById(R.id.nearfieldSeekBar), 5);
        // One second lets the new auto-lock time reach the lock.
        PhoneHost.run(1);
        assertEquals(31, lock.autoLockSeconds);
        Lock stored = DbAdapter.getLock(NAME);
        assertEquals("Front door", stored.getName());
        assertEquals(31, (int) stored.getAutoLockTime());
        assertEquals(0, (int) stored.getTouchEnabled());
        assertEquals(0, (int) stored.getNearFieldEnabled());
        assertEquals(1, (int) stored.getIndoor());
        assertEquals(85, (int) stored.getTouchRange());
        assertEquals(65, (int) stored.getNearFieldRange());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        // PhoneHost.back hands this result code 10 to the main screen, which then shows the new
        // name in its list.
        assertEquals(10, shadowOf(screen).getResultCode());
        PhoneHost.back(update, main);
        assertTrue(PhoneHost.texts(main.get()).contains("Front door"));

        // Row 0 is still this lock, so the same screen opens with what was stored.
        screen = openSettings(main).get();
        assertTrue(PhoneHost.texts(screen).containsAll(List.of("Front door", "31 secs")));
        assertFalse(((Switch) screen.findViewById(R.id.touchUnlockSwitch)).isChecked());
        assertFalse(((Switch) screen.findViewById(R.id.nearfieldSwitch)).isChecked());
        assertTrue(((Switch) screen.findViewById(R.id.indoorSwitch)).isChecked());
        assertEquals(25, ((SeekBar) screen.findViewById(R.id.touchUnlockSeekBar)).getProgress());
        assertEquals(5, ((SeekBar) screen.findViewById(R.id.nearfieldSeekBar)).getProgress());
    }

    /** With another lock connected, a lock's settings screen changes that lock, not the other. */
    @Test
    public void settingsReachTheirOwnLockWhileAnotherIsConnected() throws Exception {
        PhoneHost.start();
        LockDevice first = PhoneHost.registeredLock(NAME);
        LockDevice second = PhoneHost.registeredLock("eLock_C02");
        first.powerOn();
        second.powerOn();
        ActivityController<Activity> main = PhoneHost.launch();
        RecyclerView list = main.get().findViewById(R.id.lockList);
        // A click on the row itself, not on its settings button, connects eLock_C01; the settings
        // are then opened from row 1, which belongs to eLock_C02.
        list.getChildAt(0).performClick();
        PhoneHost.run(3);
        assertTrue(first.isConnected());

        list.getChildAt(1).findViewById(R.id.actionButton).performClick();
        Activity screen = PhoneHost.follow(main).get();
        PhoneHost.run(5);
        screen.findViewById(R.id.btn_plus).performClick();
        PhoneHost.run(1);
        // The first lock keeps the 30 it was registered with, so the + reached only the lock of
        // the open screen.
        assertEquals(30, first.autoLockSeconds);
        assertEquals(31, second.autoLockSeconds);
        assertEquals(31, (int) DbAdapter.getLock("eLock_C02").getAutoLockTime());
    }

    /**
     * The indoor switch holds back the scan after a dropped link for a minute; then the app
     * reconnects.
     */
    @Test
    public void indoorSwitchHoldsBackReconnectionForAMinute() throws Exception {
        PhoneHost.start();
        LockDevice lock = PhoneHost.registeredLock(NAME);
        lock.powerOn();
        Activity screen = openSettings(PhoneHost.launch()).get();
        PhoneHost.run(3);
        screen.findViewById(R.id.indoorSwitch).performClick();
        lock.dropLink();
        // Thirty seconds after the drop is still inside the minute, so the lock must stay
        // disconnected.
        PhoneHost.run(30);
        assertFalse(lock.isConnected());
        // 30 + 35 = 65 s passes the minute, so the app must have reconnected.
        PhoneHost.run(35);
        assertTrue(lock.isConnected());
    }

    /**
     * + and - wait for the lock's connection; below 6 s auto-lock turns off (0), - at off and +
     * at 99 are refused with a toast, + from off starts at 6 s. Each accepted time reaches the lock.
     */
    @Test
    public void autoLockTimeStaysOffOrWithinSixToNinetyNine() throws Exception {
        PhoneHost.start();
        LockDevice lock = PhoneHost.registeredLock(NAME);
        // The lock is not yet powered on, so the first + must be refused.
        Activity screen = openSettings(PhoneHost.launch()).get();
        screen.findViewById(R.id.btn_plus).performClick();
        assertEquals("Please wait until the lock is connected.", ShadowToast.getTextOfLatestToast());
        lock.powerOn();
        PhoneHost.run(3);
        assertTrue(PhoneHost.texts(screen).contains("30 secs"));

        // 30 - 24 = 6, the lowest time still on.
        press(screen, R.id.btn_minus, 24);
        assertTrue(PhoneHost.texts(screen).contains("6 secs"));
        // One more step below 6 switches auto-lock off, and the lock receives 0.
        press(screen, R.id.btn_minus, 1);
        assertTrue(PhoneHost.texts(screen).contains("Off"));
        assertEquals(0, lock.autoLockSeconds);
        press(screen, R.id.btn_minus, 1);
        assertEquals("Auto-lock is already off", ShadowToast.getTextOfLatestToast());
        // + from off jumps straight to 6, not to 1.
        press(screen, R.id.btn_plus, 1);
        assertEquals(6, lock.autoLockSeconds);
        // 6 + 93 = 99, the top of the range.
        press(screen, R.id.btn_plus, 93);
        assertEquals(99, lock.autoLockSeconds);
        press(screen, R.id.btn_plus, 1);
        assertEquals("Auto-lock time cannot be more than 99 seconds", ShadowToast.getTextOfLatestToast());
        assertTrue(PhoneHost.texts(screen).contains("99 secs"));
        assertEquals(99, lock.autoLockSeconds);
    }

    @Test
    public void removedLockLeavesTheDatabaseAndTheList() throws Exception {
        PhoneHost.start();
        PhoneHost.registeredLock(NAME).powerOn();
        ActivityController<Activity> main = PhoneHost.launch();
        ActivityController<Activity> update = openSettings(main);
        update.get().findViewById(R.id.removeLockButton).performClick();
        PhoneHost.run(1);
        assertTrue(PhoneHost.texts(update.get()).contains("Remove this lock from the phone?"));
        confirm();

        assertTrue(update.get().isFinishing());
        assertEquals(10, shadowOf(update.get()).getResultCode());
        assertNull(DbAdapter.getLock(NAME));
        // registeredLock stored an owner key in slot 1, so an empty list means the lock's keys
        // were removed along with it.
        assertTrue(DbAdapter.getKeyListForLock(NAME).isEmpty());
        PhoneHost.back(update, main);
        assertEquals(0, ((RecyclerView) main.get().findViewById(R.id.lockList)).getChildCount());
    }

    @Test
    public void keyfobRegistrationReachesTheLock() throws Exception {
        PhoneHost.start();
        LockDevice lock = PhoneHost.registeredLock(NAME);
        lock.powerOn();
        Activity screen = openSettings(PhoneHost.launch()).get();
        PhoneHost.run(3);
        screen.findViewById(R.id.regKeyfobSwitch).performClick();
        // A tenth of a second is enough for the confirmation dialog to show.
        PhoneHost.run(0.1);
        assertTrue(PhoneHost.texts(screen).contains("Register a new keyfob with this lock?"));
        confirm();

        assertTrue(PhoneHost.texts(screen).contains("Registering keyfob…"));
        assertTrue(lock.keyfobRegistration);
    }

    /**
     * Leaving the screen and coming back (another screen opened over it, then closed) asks
     * nothing the user did not ask for and starts no second colour tick for the auto-lock
     * buttons; the screen closed, none is left.
     */
    @Test
    public void leavingAndComingBackStartsNothingNew() throws Exception {
        PhoneHost.start();
        PhoneHost.registeredLock(NAME).powerOn();
        ActivityController<Activity> update = openSettings(PhoneHost.launch());
        PhoneHost.run(3);
        Activity screen = update.get();
        screen.findViewById(R.id.regKeyfobSwitch).performClick();
        PhoneHost.run(0.1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PhoneHost.run(1);

        // Two pause and resume rounds would leave extra ticks behind if each resume started one
        // without the pause stopping the old one.
        for (int i = 0; i < 2; i++) {
            update.pause();
            PhoneHost.run(1);
            update.resume();
            PhoneHost.run(2);
        }
        assertFalse(PhoneHost.texts(screen).contains("Register a new keyfob with this lock?"));
        // Exactly one tick runs while the screen is open.
        assertEquals(1, pendingTicks());
        update.pause().stop().destroy();
        assertEquals(0, pendingTicks());
    }

    /**
     * The system brings the settings screen back after it ended the app's process: no lock is
     * selected and no connection is listed yet. The switches and the save still work.
     */
    @Test
    public void screenRestoredWithoutTheAppStillSaves() throws Exception {
        PhoneHost.start();
        PhoneHost.registeredLock(NAME);
        // The screen is built straight from an intent, with no main screen behind it and the lock
        // never powered on, as when the system restores it on its own.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateLockActivity.class);
        intent.putExtra("UPDATE_LOCK_INFO", new String[] {NAME, NAME});
        Activity screen = Robolectric.buildActivity(UpdateLockActivity.class, intent).setup().get();
        PhoneHost.run(1);

        screen.findViewById(R.id.touchUnlockSwitch).performClick();
        screen.findViewById(R.id.nearfieldSwitch).performClick();
        screen.findViewById(R.id.indoorSwitch).performClick();
        // Indoor is clicked twice, so it ends at its registered 0; touch and near field go from 1
        // to 0.
        screen.findViewById(R.id.indoorSwitch).performClick();
        ((EditText) screen.findViewById(R.id.updateNameEditText)).setText("Back door");
        screen.findViewById(R.id.saveLockButton).performClick();
        PhoneHost.run(1);
        assertEquals("Lock settings saved", ShadowToast.getTextOfLatestToast());
        Lock stored = DbAdapter.getLock(NAME);
        assertEquals("Back door", stored.getName());
        assertEquals(0, (int) stored.getTouchEnabled());
        assertEquals(0, (int) stored.getNearFieldEnabled());
        assertEquals(0, (int) stored.getIndoor());
    }

    /** A "_D" lock's settings show its touch-unlock and keypad rows. */
    @Test
    public void dLockShowsTouchAndKeypadRows() throws Exception {
        PhoneHost.start();
        PhoneHost.registeredLock("eLock_D01");
        Activity screen = openSettings(PhoneHost.launch()).get();
        // For "_D" the registration leaves touch off (D is not in [BTCKPHA]), yet the touch-unlock
        // row must still be shown with a real height.
        for (int row : new int[] {R.id.touchUnlockLayout, R.id.keypadLinearView}) {
            assertTrue(screen.findViewById(row).isShown());
            assertTrue(screen.findViewById(row).getHeight() > 0);
        }
    }

    /** Ticks of this screen's own (self-reposting) runnables waiting in the main queue. */
    private static int pendingTicks() {
        int count = 0;
        // Walks the main queue's linked list of waiting messages through their private fields,
        // "mMessages" for the head and "next" for each link.
        Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; message != null; message = ReflectionHelpers.getField(message, "next")) {
            if (message.getCallback() != null
                    && message.getCallback().getClass().getName().startsWith(UpdateLockActivity.class.getName() + "$$")) {
                count++;
            }
        }
        return count;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneHost.run(1);
    }

    private static void press(Activity screen, int button, int times) {
        for (int i = 0; i < times; i++) {
            // Every click is made before any app time passes; the half second after them lets the
            // results reach the lock and the screen.
            screen.findViewById(button).performClick();
        }
        PhoneHost.run(0.5);
    }

    /** A finger put down and lifted on the seek bar where that progress lies. */
    private static void tap(SeekBar bar, int progress) {
        // The x position is the left padding plus the share of the track between the paddings; for
        // example, a width of 200, paddings of 10 and a max of 50 put progress 25 at 10 + 180 * 25
        // / 50 = 100. The division is done in float because max is cast.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * progress / (float) bar.getMax();
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point and the same time make a tap with no drag between them.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
    }

    /** Taps the first lock row's settings button and opens the screen it starts. */
    public static ActivityController<Activity> openSettings(ActivityController<Activity> main) throws Exception {
        RecyclerView list = main.get().findViewById(R.id.lockList);
        list.getChildAt(0).findViewById(R.id.actionButton).performClick();
        // follow pauses the main screen under the new one, and it returns null when the click
        // started no screen.
        return PhoneHost.follow(main);
    }
}
