package tw.com.velvetor.EZSmart.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.LockDevice;
import tw.com.velvetor.EZSmart.Lock.UpdateLockActivityTest;
import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.model.Lock;

/**
 * A keypad lock's names and codes, from its settings screen's keypad row.
 */
@RunWith(RobolectricTestRunner.class)
public class KeypadListActivityTest {

    @Test
    public void typedNamesAreSavedAndCodesComeFromTheLock() throws Exception {
        PhoneHost.start();
        LockDevice lock = PhoneHost.registeredLock("eLock_K01");
        lock.powerOn();
        // As the registration stores them: default names and the codes the lock gave.
        Lock stored = DbAdapter.getLock("eLock_K01");
        stored.setKeypadName1("Keypad #1");
        stored.setKeypadName2("Keypad #2");
        stored.setKeypadName3("Keypad #3");
        stored.setKeypadName4("Keypad #4");
        stored.setKeypadName5("Keypad #5");
        stored.setKeypadCode1("111111");
        stored.setKeypadCode2("222222");
        stored.setKeypadCode3("333333");
        stored.setKeypadCode4("444444");
        stored.setKeypadCode5("555555");
        DbAdapter.updateLock(stored);
        // Slots 11 to 15 hold keypad codes 1 to 5 on the device: slot 12 gets "2" repeated six
        // times, "222222", which matches keypadCode2.
        for (int slot = 11; slot <= 15; slot++) {
            lock.keypadCodes[slot] = String.valueOf(slot - 10).repeat(6);
        }
        ActivityController<Activity> update = UpdateLockActivityTest.openSettings(PhoneHost.launch());
        PhoneHost.run(2);
        update.get().findViewById(R.id.keypadCodesNavBtn).performClick();
        // The keypad list screen that the click started.
        Activity screen = PhoneHost.follow(update).get();
        assertTrue(PhoneHost.texts(screen).containsAll(List.of("Keypad #2", "222222", "Keypad #5", "555555")));

        ((EditText) screen.findViewById(R.id.keypad_name_edit2)).setText("Garage");
        ((EditText) screen.findViewById(R.id.keypad_name_edit5)).setText("Back gate");
        lock.keypadCodes[13] = "908172";
        // No save button is pressed: the typed names and the device's new code must reach the
        // screen and the database within these steps.
        PhoneHost.run(15);

        assertTrue(PhoneHost.texts(screen).containsAll(List.of("Garage", "Back gate", "908172")));
        stored = DbAdapter.getLock("eLock_K01");
        assertEquals("Garage", stored.getKeypadName2());
        assertEquals("Back gate", stored.getKeypadName5());
        // A name that was not typed over keeps its stored value.
        assertEquals("Keypad #1", stored.getKeypadName1());
        assertEquals("908172", stored.getKeypadCode3());
    }

    /**
     * A keypad screen that is left and shown again at once is in the foreground, though the
     * leaving's background notice reaches LockService only after the return.
     */
    @Test
    public void keypadScreensComeBackToTheForeground() throws Exception {
        PhoneHost.start();
        PhoneHost.registeredLock("eLock_K01");
        ActivityController<Activity> update = UpdateLockActivityTest.openSettings(PhoneHost.launch());
        update.get().findViewById(R.id.keypadCodesNavBtn).performClick();
        ActivityController<Activity> list = PhoneHost.follow(update);
        // The list screen opened from the settings row, and a KeypadConfirmActivity built
        // directly.
        for (ActivityController<?> screen : List.of(list, Robolectric.buildActivity(KeypadConfirmActivity.class).setup())) {
            // The screen is left and shown again at once.
            screen.pause().resume();
            // Gives the leaving's background notice time to reach LockService after the return.
            PhoneHost.run(1);
            assertFalse(Core.getInstance().isInBackground());
        }
    }
}
