/*
 * Walks the owner through the indoor setup of lock "eLock_C06". It goes from the lock's settings
 * screen to the indoor intro, where saving a position is refused until a location fix exists. The
 * position is then saved from a fix that deliver supplies, into both the database row and the
 * connection Core keeps for the lock. Back on settings, the indoor switch is turned on, and a
 * later fix far from the saved point must mark the selected connection out of range. deliver feeds
 * each fix through Robolectric's shadow LocationManager and then lets PhoneHost run one step.
 */
package tw.com.velvetor.EZSmart.Lock.Indoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.Lock.UpdateLockActivityTest;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.model.Lock;
import tw.com.velvetor.EZSmart.model.LockConnect;

/**
 * Standing at the lock, the owner stores its position from the latest fix, then turns indoor
 * unlock on; from then on each fix is compared with that position.
 */
@RunWith(RobolectricTestRunner.class)
public class LockIndoorIntroActivityTest {

    /**
     * This one name is used to register the lock and to look it up in DbAdapter and in Core, so
     * every lookup here depends on it.
     */
    private static final String LOCK = "eLock_C06";

    @Test
    public void ownerSetsTheLockPositionAndTurnsIndoorOn() throws Exception {
        PhoneHost.start();
        PhoneHost.registeredLock(LOCK);
        ActivityController<Activity> update = UpdateLockActivityTest.openSettings(PhoneHost.launch());
        update.get().findViewById(R.id.indoorSetupNavBtn).performClick();
        ActivityController<Activity> intro = PhoneHost.follow(update);

        intro.get().findViewById(R.id.setPositionButton).performClick();
        // No fix has been delivered yet, so the first tap must be refused with this toast.
        assertEquals("No location yet. Wait a moment and try again.", ShadowToast.getTextOfLatestToast());

        deliver(25.0330, 121.5654);
        intro.get().findViewById(R.id.setPositionButton).performClick();
        assertEquals("Lock position saved", ShadowToast.getTextOfLatestToast());
        // A successful save both finishes the intro screen and hands RESULT_OK back to the
        // settings screen.
        assertTrue(intro.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro.get()).getResultCode());
        Lock lock = DbAdapter.getLock(LOCK);
        assertEquals(25.0330, lock.getLatitude(), 1e-9);
        assertEquals(121.5654, lock.getLongitude(), 1e-9);
        // The saved coordinates must also show on the connection Core holds for the lock, not only
        // in the stored row.
        LockConnect connect = Core.getInstance().getLockConnectFromList(LOCK);
        assertEquals(25.0330, connect.getLatitude(), 1e-9);
        assertEquals(121.5654, connect.getLongitude(), 1e-9);

        PhoneHost.back(intro, update);
        update.get().findViewById(R.id.indoorSwitch).performClick();
        // One PhoneHost step lets the switch's change be stored, after which the row's indoor
        // value reads 1.
        PhoneHost.run(1);
        assertEquals(1, (int) DbAdapter.getLock(LOCK).getIndoor());

        // 222 m north of the stored position: the lock is out of range at once.
        deliver(25.0350, 121.5654);
        // The flag is read by reflection, and setAccessible lets the test read the declared field
        // whatever its access.
        Field outOfRange = LockConnect.class.getDeclaredField("outOfRange");
        outOfRange.setAccessible(true);
        assertTrue(outOfRange.getBoolean(Core.getInstance().getSelectedLockConnect()));
    }

    private static void deliver(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Each fix is a GPS fix with 5 m accuracy, stamped with the current time.
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // simulateLocation passes the fix to the registered location listeners, and the PhoneHost
        // step after it lets the app act on it before the caller asserts.
        PhoneHost.run(1);
    }
}
