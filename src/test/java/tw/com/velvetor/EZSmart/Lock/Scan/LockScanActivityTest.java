/*
 * Both tests open Add lock from the main screen with LockDevice objects powered on and then work
 * with the scan list. The first sends the registration-answer broadcast for eLock_T01 before the
 * list opens, so only eLock_C02 may appear. The second lets a tapped lock's check fail, closes the
 * failure, taps the lock again and checks the new countdown.
 */
package tw.com.velvetor.EZSmart.Lock.Scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.LockDevice;
import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.R;

/**
 * "Add lock" lists the locks advertising nearby, leaving out those already registered.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScanActivityTest {

    @Test
    public void listsNearbyLocksExceptRegisteredOnes() throws Exception {
        PhoneHost.start();
        LockDevice registered = new LockDevice("eLock_T01", "00:11:22:33:44:01", "111111");
        LockDevice fresh = new LockDevice("eLock_C02", "00:11:22:33:44:02", "222222");
        registered.powerOn();
        fresh.powerOn();
        ActivityController<Activity> main = PhoneHost.launch();
        // eLock_T01 was registered before: the rows LockService stores on a lock's registration answer.
        Intent answer = new Intent("tw.com.velvetor.ezsmart.GATT_REGISTRATION_STATUS");
        // The extra's four strings are passed as they stand, naming eLock_T01 as the lock the
        // answer is for.
        answer.putExtra("REGISTRATION_RESPONSE", new String[]{"LOCK_RESPONSE", "0A0B0C0D", "eLock_T01", "HARD_RESET"});
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(answer);
        // One step lets the broadcast be handled before Add lock is tapped.
        PhoneHost.run(1);

        main.get().findViewById(R.id.addLockButton).performClick();
        ActivityController<Activity> scan = PhoneHost.follow(main);
        // Three steps let the scan list fill.
        PhoneHost.run(3);
        RecyclerView list = scan.get().findViewById(R.id.lockScanRecycler);
        // Both locks advertise, yet exactly one row is shown, titled eLock_C02.
        assertEquals(1, list.getChildCount());
        assertEquals("eLock_C02", ((TextView) list.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());
    }

    /**
     * A lock gone out of reach fails its check; the user closes the failure and taps the lock
     * again: the new wait counts down from the start, one second a second.
     */
    @Test
    public void aSecondTapAfterAFailedCheckCountsDownOnce() throws Exception {
        PhoneHost.start();
        LockDevice lock = new LockDevice("eLock_T02", "00:11:22:33:44:02", "222222");
        lock.powerOn();
        ActivityController<Activity> main = PhoneHost.launch();
        main.get().findViewById(R.id.addLockButton).performClick();
        ActivityController<Activity> scan = PhoneHost.follow(main);
        PhoneHost.run(3);
        // The lock goes off after it is listed, so its row is there but the check that the row
        // starts cannot succeed.
        lock.powerOff();
        RecyclerView list = scan.get().findViewById(R.id.lockScanRecycler);
        list.getChildAt(0).performClick();
        // 61.5 seconds is long enough for the failed check to show the try-again text.
        PhoneHost.run(61.5);
        assertTrue(PhoneHost.texts(scan.get()).contains(scan.get().getString(R.string.lock_scan_try_again)));
        // Back closes the failure dialog, as the user would.
        ShadowDialog.getLatestDialog().onBackPressed();

        list.getChildAt(0).performClick();
        PhoneHost.run(20.5);
        // Twenty seconds into the second wait the count must read 40, twenty below its start; a
        // countdown left over from the first tap, if it still ran, would take it lower.
        assertTrue(PhoneHost.texts(scan.get()).contains(scan.get().getString(R.string.lock_scan_progress_detail) + " 40"));
    }
}
