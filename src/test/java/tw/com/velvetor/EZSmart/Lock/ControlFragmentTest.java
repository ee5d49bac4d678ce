package tw.com.velvetor.EZSmart.Lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LockDevice;
import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.db.DbAdapter;

/**
 * The main screen's Control page shows the selected lock's state and locks and unlocks it;
 * the main screen connects an owner key's lock by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlFragmentTest {

    @Test
    public void quickLockAndUnlockOnTheMainScreen() throws Exception {
        PhoneHost.start();
        LockDevice device = PhoneHost.registeredLock("eLock_C01");
        device.powerOn();
        Activity main = PhoneHost.launch().get();
        ((RecyclerView) main.findViewById(R.id.lockList)).getChildAt(0).performClick();
        PhoneHost.run(3.5);
        assertEquals("eLock_C01", DbAdapter.getSetting().getLastSelectedLockID());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        PhoneHost.run(0);
        View button = main.findViewById(R.id.controlButton);
        assertTrue(button.isShown());
        // Connected and authenticated: each RSSI read has sent an unlock, so the lock is open.
        assertEquals(R.mipmap.ic_unlock, shadowOf(button.getBackground()).getCreatedFromResId());

        int frames = device.received.size();
        button.performClick();
        PhoneHost.run(0);
        assertEquals((byte) 0xa6, device.received.get(frames)[0]);
        assertEquals(R.mipmap.ic_locked, shadowOf(button.getBackground()).getCreatedFromResId());

        frames = device.received.size();
        button.performClick();
        PhoneHost.run(0);
        assertEquals((byte) 0xa5, device.received.get(frames)[0]);
        assertEquals(R.mipmap.ic_unlock, shadowOf(button.getBackground()).getCreatedFromResId());
    }
}
