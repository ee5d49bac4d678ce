/*
 * Drives the app from Add lock through the scan list to the passcode screen, then through the
 * verification, show and success screens for two locks. openPasscodeScreen starts a fresh phone,
 * powers the lock on, keeps the main screen in mMain and taps the first scanned row. typeAndNext
 * enters a passcode and taps Next, and showAndNext waits for the check, taps Next on the show
 * screen and waits again. The first test checks the refusals, that the passcode stays out of two
 * screens' logs, and what registration stores. The second checks that an old-firmware lock has the
 * passcode written and its keypad codes read.
 */
package tw.com.velvetor.EZSmart.Lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import standin.LockDevice;
import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.model.ColorCode;
import tw.com.velvetor.EZSmart.model.Lock;

/**
 * Registering a lock through the passcode screens (verification, show, success).
 */
@RunWith(RobolectricTestRunner.class)
public class LockVerificationActivityTest {

    /**
     * Set by openPasscodeScreen and used at the end of the first test to bring main back with the
     * success screen's intent, so that helper must run first in any test that reads it.
     */
    private ActivityController<Activity> mMain;

    @Test
    public void wrongAndEmptyPasscodesAreRefusedThenTheRightOneRegistersTheLock() throws Exception {
        LockDevice lock = new LockDevice("eLock_P01", "00:11:22:33:44:66", "654321");
        ActivityController<Activity> verify = openPasscodeScreen(lock);
        Activity screen = verify.get();
        typeAndNext(screen, "");
        assertTrue(PhoneHost.texts(screen).contains(screen.getString(R.string.lock_verification_passcode_empty)));
        // Five digits are refused with the six-digit message.
        typeAndNext(screen, "12345");
        assertTrue(PhoneHost.texts(screen).contains(screen.getString(R.string.lock_verification_passcode_6_digits)));
        typeAndNext(screen, "111111");
        // Unlike the two refusals above, the incorrect-passcode message is checked only after two
        // more steps.
        PhoneHost.run(2);
        assertTrue(PhoneHost.texts(screen).contains(screen.getString(R.string.lock_verification_passcode_incorrect)));
        // The error dialog is closed before the right passcode is typed.
        ShadowDialog.getLatestDialog().dismiss();
        typeAndNext(screen, "654321");

        ActivityController<Activity> success = PhoneHost.follow(showAndNext(verify));
        assertTrue(PhoneHost.texts(success.get()).contains("654321"));
        // The passcode is shown to the user; the registration screens write it to no log.
        for (String tag : new String[]{"LockRegShowActivity", "LockRegSuccess"}) {
            for (ShadowLog.LogItem line : ShadowLog.getLogsForTag(tag)) {
                assertFalse(line.msg, line.msg.contains("654321"));
            }
        }
        success.get().findViewById(R.id.ok_button).performClick();
        // getNextStartedActivity takes the intent that OK started, and main then receives it
        // through newIntent after success is paused.
        Intent next = shadowOf(success.get()).getNextStartedActivity();
        success.pause();
        mMain.newIntent(next).resume();
        PhoneHost.run(1);
        assertTrue(PhoneHost.texts(mMain.get()).contains("eLock_P01"));
        // The first stored key must equal keyHex(1) of the LockDevice, and each of the eight
        // colour codes must be green.
        assertEquals(lock.keyHex(1), DbAdapter.getKeyListForLock("eLock_P01").get(0).getEncryptedKey());
        ColorCode colours = DbAdapter.getColorCode("eLock_P01");
        for (String code : new String[]{colours.getCode1(), colours.getCode2(), colours.getCode3(), colours.getCode4(),
                colours.getCode5(), colours.getCode6(), colours.getCode7(), colours.getCode8()}) {
            assertEquals("green", code);
        }
    }

    /**
     * Firmware dated on or before 05/27/17 gets the typed passcode written; a "_K" lock then has
     * its keypad codes 11 to 15 read into the lock's row.
     */
    @Test
    public void oldFirmwareGetsThePasscodeWrittenAndKeypadCodesAreRead() throws Exception {
        LockDevice lock = new LockDevice("eLock_K01", "00:11:22:33:44:77", "246810");
        // This firmware string puts the lock in the old-firmware case that the javadoc names.
        lock.firmware = "010117";
        for (int slot = 11; slot <= 15; slot++) {
            // Slot 11 gets "550011" and slot 15 gets "550015"; they come back as keypad codes 1
            // and 5, named "Keypad #1" and "Keypad #5".
            lock.keypadCodes[slot] = "5500" + slot;
        }
        ActivityController<Activity> verify = openPasscodeScreen(lock);
        typeAndNext(verify.get(), "246810");
        ActivityController<Activity> success = PhoneHost.follow(showAndNext(verify));

        assertTrue(PhoneHost.texts(success.get()).contains("246810"));
        byte[] write = {(byte) 0xa7, 0x07, 0x04, 0x24, 0x68, 0x10};
        // Arrays.equals compares contents, whereas a list's contains would compare the arrays by
        // identity and never match.
        assertTrue(lock.received.stream().anyMatch(frame -> Arrays.equals(frame, write)));
        Lock row = DbAdapter.getLock("eLock_K01");
        assertEquals("Keypad #1", row.getKeypadName1());
        assertEquals("550011", row.getKeypadCode1());
        assertEquals("Keypad #5", row.getKeypadName5());
        assertEquals("550015", row.getKeypadCode5());
    }

    /** From the main screen: Add lock, tap the lock's row, wait for the passcode screen. */
    private ActivityController<Activity> openPasscodeScreen(LockDevice lock) throws Exception {
        PhoneHost.start();
        lock.powerOn();
        mMain = PhoneHost.launch();
        mMain.get().findViewById(R.id.addLockButton).performClick();
        ActivityController<Activity> scan = PhoneHost.follow(mMain);
        // Two steps let the scan list fill before its first row is tapped, so the lock under test
        // must be that first row.
        PhoneHost.run(2);
        ((RecyclerView) scan.get().findViewById(R.id.lockScanRecycler)).getChildAt(0).performClick();
        // Three steps pass before the scan screen is followed to the passcode screen.
        PhoneHost.run(3);
        return PhoneHost.follow(scan);
    }

    private static void typeAndNext(Activity screen, String passcode) {
        EditText field = screen.findViewById(R.id.passcode_edit_text);
        field.setText(passcode);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screen.findViewById(R.id.next_button).performClick();
        PhoneHost.run(1);
    }

    /** Waits for the passcode check, then taps Next on the show screen; returns that screen. */
    private static ActivityController<Activity> showAndNext(ActivityController<Activity> verify) throws Exception {
        // Each wait comes before PhoneHost.follow, so the next screen has already been started
        // when it is followed.
        waitForNextScreen(verify.get());
        ActivityController<Activity> show = PhoneHost.follow(verify);
        show.get().findViewById(R.id.next_button).performClick();
        waitForNextScreen(show.get());
        return show;
    }

    private static void waitForNextScreen(Activity activity) {
        // Up to 40 single steps, stopping once the activity has started another;
        // peekNextStartedActivity leaves that intent for the caller.
        for (int i = 0; i < 40 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            PhoneHost.run(1);
        }
    }
}
