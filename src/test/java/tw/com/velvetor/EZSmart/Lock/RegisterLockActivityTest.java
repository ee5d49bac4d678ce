/*
 * Registers lock "eLock_C01" from Add lock, through the scan list, onto the tutorial pager. The
 * first test checks that a lock not in registration mode is refused. It then checks that Ready on
 * the last page, once registrationMode is set, returns to the running MainActivity and stores one
 * lock, one key, an updateAutoLockTime task and the last selected lock. The second test turns the
 * screen during an unanswered countdown and checks that the old countdown is gone. It then checks
 * that Ready on the rebuilt screen still registers the lock and closes its countdown.
 * openRegistration and ready are the steps both tests share.
 */
package tw.com.velvetor.EZSmart.Lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import standin.LockDevice;
import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.main.MainActivity;
import tw.com.velvetor.EZSmart.model.Key;
import tw.com.velvetor.EZSmart.model.Task;

/**
 * Registering a lock whose name holds "_C", through the tutorial pages and the lock's reset.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterLockActivityTest {

    @Test
    public void notInRegistrationModeIsRefusedThenResetAndReadyRegistersTheLock() throws Exception {
        PhoneHost.start();
        LockDevice lock = new LockDevice("eLock_C01", "00:11:22:33:44:55", "123456");
        lock.powerOn();
        ActivityController<Activity> main = PhoneHost.launch();
        ActivityController<Activity> register = openRegistration(main);
        // registrationMode is not yet true, so opening the screen shows the
        // not-in-registration-mode message.
        assertTrue(PhoneHost.texts(register.get()).contains(register.get().getString(R.string.not_in_reg_mode)));
        // That dialog is closed before the pager is used.
        ShadowDialog.getLatestDialog().dismiss();

        // The user presses the lock's reset button, goes to the last page and taps Ready.
        lock.registrationMode = true;
        ViewPager pager = register.get().findViewById(R.id.viewpager);
        // Page index 3 is the fourth and last page.
        pager.setCurrentItem(3);
        PhoneHost.run(1);
        RegisterLockActivity.MyAdapter pages = (RegisterLockActivity.MyAdapter) pager.getAdapter();
        // Page 0's Ready button is disabled, so only the last page's button can start
        // registration.
        assertFalse(pages.getItem(0).getView().findViewById(R.id.readyButton).isEnabled());
        pages.getItem(3).getView().findViewById(R.id.readyButton).performClick();
        // Up to 40 single steps, stopping once the screen has started another activity; the peek
        // leaves the intent for the read below.
        for (int i = 0; i < 40 && shadowOf(register.get()).peekNextStartedActivity() == null; i++) {
            PhoneHost.run(1);
        }
        // getNextStartedActivity consumes the intent, which is then handed to the running main
        // screen.
        Intent next = shadowOf(register.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is singleTask: the running instance comes back.
        register.pause();
        main.newIntent(next).resume();
        PhoneHost.run(1);
        assertTrue(PhoneHost.texts(main.get()).contains("eLock_C01"));
        assertEquals(1, DbAdapter.getLockList().size());
        ArrayList<Key> keys = DbAdapter.getKeyListForLock("eLock_C01");
        // Exactly one key may be stored: slot 1, type "A", holding the LockDevice's keyHex(1).
        assertEquals(1, keys.size());
        assertEquals(1, (int) keys.get(0).getAssignedSlot());
        assertEquals("A", keys.get(0).getType());
        assertEquals(lock.keyHex(1), keys.get(0).getEncryptedKey());
        ArrayList<Task> tasks = DbAdapter.getAllTaskList();
        // The first stored task must be updateAutoLockTime.
        assertEquals("updateAutoLockTime", tasks.get(0).getEvent());
        assertEquals("eLock_C01", DbAdapter.getSetting().getLastSelectedLockID());
    }

    /**
     * The screen turns while Ready's countdown runs for a lock out of reach; on the page shown
     * after it, Ready registers the lock and its countdown closes with the lock's answer.
     */
    @Test
    public void turnDuringTheCountdownThenReadyOnTheRestoredPage() throws Exception {
        PhoneHost.start();
        LockDevice lock = new LockDevice("eLock_C01", "00:11:22:33:44:55", "123456");
        lock.powerOn();
        ActivityController<Activity> main = PhoneHost.launch();
        ActivityController<Activity> register = openRegistration(main);
        ShadowDialog.getLatestDialog().dismiss();
        // The lock is powered off after the dialog is closed, so Ready's countdown gets no answer.
        lock.powerOff();
        Dialog countdown = ready(register.get());
        PhoneHost.run(2);

        // recreate destroys and rebuilds the activity as a turn would, and the countdown shown by
        // the old instance must no longer be showing.
        register.recreate();
        PhoneHost.run(2);
        assertFalse(countdown.isShowing());

        // The lock can now answer, so Ready on the rebuilt screen can succeed.
        lock.registrationMode = true;
        lock.powerOn();
        // register.get() now returns the rebuilt instance, so Ready is found on its restored
        // pager.
        countdown = ready(register.get());
        for (int i = 0; i < 40 && shadowOf(register.get()).peekNextStartedActivity() == null; i++) {
            PhoneHost.run(1);
        }
        assertEquals(1, DbAdapter.getLockList().size());
        // 1.5 more steps after the main screen is started must be enough for the new countdown to
        // close.
        PhoneHost.run(1.5);
        assertFalse(countdown.isShowing());
    }

    /** Add lock on the main screen, then the scanned lock's row: the registration screen. */
    private static ActivityController<Activity> openRegistration(ActivityController<Activity> main) throws Exception {
        main.get().findViewById(R.id.addLockButton).performClick();
        ActivityController<Activity> scan = PhoneHost.follow(main);
        // Two steps let the scan list fill before its first row, the one lock powered on, is
        // tapped.
        PhoneHost.run(2);
        ((RecyclerView) scan.get().findViewById(R.id.lockScanRecycler)).getChildAt(0).performClick();
        ActivityController<Activity> register = PhoneHost.follow(scan);
        // Two more steps let the registration screen show its refusal before it is returned, so
        // the first test finds the message at once.
        PhoneHost.run(2);
        return register;
    }

    /** Goes to the last page and taps its Ready button, the only one enabled; returns its countdown. */
    private static Dialog ready(Activity register) {
        ViewPager pager = register.findViewById(R.id.viewpager);
        pager.setCurrentItem(3);
        PhoneHost.run(1);
        // Only the pages the ViewPager holds as children are searched, and each enabled Ready
        // button among them is clicked; the test relies on just one being enabled.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.readyButton);
            if (button.isEnabled()) {
                button.performClick();
            }
        }
        // The latest dialog is taken as the one Ready showed, so the caller can watch it close.
        return ShadowDialog.getLatestDialog();
    }
}
