/*
 * Starts the new-passcode screen directly with REGISTER_LOCK_NAME "eLock_01", on top of a paused
 * main screen, while a LockDevice of that name is powered on. Empty entries and then mismatched
 * entries must each show their error. A matching pair must lead to the success screen, after which
 * "112233" is on that screen, on the lock and in the stored row. The first stored key must also
 * equal the lock's keyHex(1). typeAndNext fills both fields, sends Enter from the confirm field,
 * taps Next and runs one step.
 */
package tw.com.velvetor.EZSmart.Lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.LockDevice;
import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.db.DbAdapter;

/**
 * The new-passcode screen, started with REGISTER_LOCK_NAME (no screen of the app starts it).
 */
@RunWith(RobolectricTestRunner.class)
public class LockRegistrationActivityTest {

    @Test
    public void emptyAndMismatchedPasscodesAreRefusedThenMatchingOnesRegisterTheLock() throws Exception {
        PhoneHost.start();
        // The lock starts with passcode "135790", and the test later finds it replaced by the one
        // typed.
        LockDevice lock = new LockDevice("eLock_01", "00:11:22:33:44:88", "135790");
        lock.powerOn();
        ActivityController<Activity> main = PhoneHost.launch();
        // Main is paused by hand because the registration screen is built directly rather than
        // started from it.
        main.pause();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockRegistrationActivity.class);
        intent.putExtra("REGISTER_LOCK_NAME", "eLock_01");
        ActivityController<LockRegistrationActivity> registration =
                Robolectric.buildActivity(LockRegistrationActivity.class, intent).setup();
        Activity screen = registration.get();

        typeAndNext(screen, "", "");
        // Two empty fields are answered with the confirm-passcode-empty message.
        assertTrue(PhoneHost.texts(screen).contains(screen.getString(R.string.lock_registration_confirm_passcode_empty)));
        typeAndNext(screen, "112233", "112234");
        // "112233" against "112234" differ only in the last digit, and that is enough for the
        // not-match message.
        assertTrue(PhoneHost.texts(screen).contains(screen.getString(R.string.lock_registration_passcode_not_match)));
        typeAndNext(screen, "112233", "112233");
        // Polls at most 40 single steps and stops early once the screen has started another
        // activity; peekNextStartedActivity leaves that intent in place.
        for (int i = 0; i < 40 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            PhoneHost.run(1);
        }
        ActivityController<Activity> success = PhoneHost.follow(registration);
        assertTrue(PhoneHost.texts(success.get()).contains("112233"));
        assertEquals("112233", lock.passcode);
        assertEquals("112233", DbAdapter.getLock("eLock_01").getPasscode());
        // The first key stored for the lock must equal keyHex(1) of the LockDevice.
        assertEquals(lock.keyHex(1), DbAdapter.getKeyListForLock("eLock_01").get(0).getEncryptedKey());
    }

    private static void typeAndNext(Activity screen, String passcode, String confirm) {
        ((EditText) screen.findViewById(R.id.passcode_new)).setText(passcode);
        EditText confirmField = screen.findViewById(R.id.passcode_confirm);
        confirmField.setText(confirm);
        confirmField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        screen.findViewById(R.id.next_button).performClick();
        PhoneHost.run(1);
    }
}
