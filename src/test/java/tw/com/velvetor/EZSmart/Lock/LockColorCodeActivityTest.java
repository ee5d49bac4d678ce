/*
 * Each test registers lock "eLock_P01" on a fresh phone with eight green codes stored, then opens
 * the colour-code screen from the lock's settings. With the lock powered on, a synced code must
 * reach both the lock and the database, and no timeout may follow. With the lock off, the timeout
 * text must appear only on the last of 30 PhoneHost steps, and the stored code must stay green.
 * Leaving the screen mid-sync must leave no dialog showing, even 30 steps later.
 */
package tw.com.velvetor.EZSmart.Lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.LockDevice;
import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.model.ColorCode;

/**
 * A colour-code lock's code, from its settings screen's colour-code row.
 */
@RunWith(RobolectricTestRunner.class)
public class LockColorCodeActivityTest {

    private static final String NAME = "eLock_P01";
    /**
     * Shown when a sync gets no confirmation; the tests look for it among the screen's texts.
     */
    private static final String TIMEOUT = "The lock did not confirm the colour code. Please try again.";

    @Test
    public void syncedCodeIsStoredByTheLockAndThePhone() throws Exception {
        LockDevice lock = registeredWithGreenCode();
        Activity screen = openColourCode().get();
        // Taps on buttons 1 and 3 turn codes 1 and 3 red while the other six stay green, as the
        // stored row below shows.
        screen.findViewById(R.id.color_code_btn_1).performClick();
        screen.findViewById(R.id.color_code_btn_3).performClick();
        screen.findViewById(R.id.color_code_sync_btn).performClick();
        // One step is enough for the sync to reach the powered-on lock.
        PhoneHost.run(1);

        // A leading 1, then one bit per button: red 1, green 0.
        assertArrayEquals(new byte[]{0x01, (byte) 0xa0}, lock.colourCode);
        ColorCode stored = DbAdapter.getColorCode(NAME);
        assertEquals("red", stored.getCode1());
        assertEquals("green", stored.getCode2());
        assertEquals("red", stored.getCode3());
        assertEquals("green", stored.getCode8());
        // A confirmed sync must not report a timeout, even 30 steps later.
        PhoneHost.run(30);
        assertFalse(PhoneHost.texts(screen).contains(TIMEOUT));
    }

    @Test
    public void syncWithoutTheLockTimesOutAndKeepsTheCode() throws Exception {
        // With the lock powered off, the sync can never be confirmed.
        registeredWithGreenCode().powerOff();
        Activity screen = openColourCode().get();
        screen.findViewById(R.id.color_code_btn_1).performClick();
        screen.findViewById(R.id.color_code_sync_btn).performClick();
        // The text must be absent after 29 steps and present after one more, so the timeout falls
        // due on the 30th step after the tap.
        PhoneHost.run(29);
        assertFalse(PhoneHost.texts(screen).contains(TIMEOUT));
        PhoneHost.run(1);

        assertTrue(PhoneHost.texts(screen).contains(TIMEOUT));
        // The failed sync leaves stored code 1 green even though button 1 was tapped.
        assertEquals("green", DbAdapter.getColorCode(NAME).getCode1());
    }

    /** Leaving the screen during a sync ends its wait: no HUD stays and no timeout comes later. */
    @Test
    public void leavingDuringASyncEndsItsWait() throws Exception {
        registeredWithGreenCode().powerOff();
        ActivityController<Activity> screen = openColourCode();
        // Sync is tapped without any code changed, so only the unanswered wait is under test.
        screen.get().findViewById(R.id.color_code_sync_btn).performClick();
        PhoneHost.run(1);
        // The pause, stop and destroy sequence ends the activity one step into the sync, well
        // before its 30-step timeout.
        screen.pause().stop().destroy();
        PhoneHost.run(30);

        // Thirty steps later, the latest dialog must not be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A fresh phone with the lock as registered, powered on, and the eight green codes the
     * registration stores for "_P".
     */
    private static LockDevice registeredWithGreenCode() {
        // Every test here starts with a fresh phone before any lock or screen is set up.
        PhoneHost.start();
        LockDevice lock = PhoneHost.registeredLock(NAME);
        lock.powerOn();
        // The test inserts the colour-code row itself, all eight codes green, so each test starts
        // from the same known code.
        ColorCode code = new ColorCode();
        code.setLockId(NAME);
        code.setCode1("green");
        code.setCode2("green");
        code.setCode3("green");
        code.setCode4("green");
        code.setCode5("green");
        code.setCode6("green");
        code.setCode7("green");
        code.setCode8("green");
        DbAdapter.insertColorCode(code);
        return lock;
    }

    private static ActivityController<Activity> openColourCode() throws Exception {
        ActivityController<Activity> update = UpdateLockActivityTest.openSettings(PhoneHost.launch());
        // The settings screen gets two steps before its colour-code row is tapped and the next
        // screen is followed.
        PhoneHost.run(2);
        update.get().findViewById(R.id.colorCodeNavBtn).performClick();
        return PhoneHost.follow(update);
    }
}
