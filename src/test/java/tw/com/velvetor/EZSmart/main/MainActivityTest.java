/*
 * Runs the main screen's tasks under Robolectric. Each test starts PhoneHost, registers LockDevice
 * locks and edits database rows before launch, then taps rows and buttons or moves the pager. It
 * checks the lock list rows, the saved setting, Core's selected connection, each LockDevice's link
 * and received frames, and the settings help link. The private helpers find a fragment's view by
 * its class and read a row's text, icon resource and border shadow.
 */
package tw.com.velvetor.EZSmart.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowGradientDrawable;
import org.robolectric.shadows.ShadowLog;

import standin.LockDevice;
import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.Lock.LockFragment;
import tw.com.velvetor.EZSmart.Setting.SettingFragment;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.model.Lock;
import tw.com.velvetor.EZSmart.model.Setting;

/**
 * The main screen's jobs: see my locks, choose the active lock, the settings page.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** My locks are listed, and listing them writes none of their keys to the system log. */
    @Test
    public void launchListsRegisteredLocks() throws Exception {
        PhoneHost.start();
        // Both locks are registered, and K02's battery is saved at 30, before launch, so the list
        // is built from these rows.
        LockDevice c01 = PhoneHost.registeredLock("eLock_C01");
        LockDevice k02 = PhoneHost.registeredLock("eLock_K02");
        Lock low = DbAdapter.getLock("eLock_K02");
        low.setBatteryLevel(30);
        DbAdapter.updateLock(low);

        Activity activity = PhoneHost.launch().get();

        RecyclerView list = lockList(activity);
        // The rest of the test addresses rows by position, expecting C01 at 0 and K02 at 1.
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("eLock_C01", text(first, R.id.id));
        // C01's battery is left unchanged, so its row shows the plain value string in the
        // no-battery colour. K02, at 30, shows the low-battery label and colour.
        assertEquals(activity.getString(R.string.lock_list_battery_value), text(first, R.id.batteryTextView));
        assertEquals(ContextCompat.getColor(activity, R.color.colorNoneBattery),
                ((TextView) first.findViewById(R.id.batteryTextView)).getCurrentTextColor());
        // The icon follows the model letter: C01 gets the locked icon and K02 the pad icon.
        assertEquals(R.mipmap.ic_locked, icon(first));
        assertEquals("eLock_K02", text(second, R.id.id));
        assertEquals(activity.getString(R.string.lock_list_battery_low_battery), text(second, R.id.batteryTextView));
        assertEquals(ContextCompat.getColor(activity, R.color.colorLowBattery),
                ((TextView) second.findViewById(R.id.batteryTextView)).getCurrentTextColor());
        assertEquals(R.mipmap.ic_pad, icon(second));
        // ShadowLog holds the messages logged in this test. keyHex(1) is the key LockDevice stores
        // in slot 1 when the lock itself registers (a9 with 01 00). It must not be null here, or
        // contains would throw.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains(c01.keyHex(1)) || log.msg.contains(k02.keyHex(1)));
        }
    }

    /**
     * A row tap chooses the lock, a tap on another moves the connection to it, and a renamed
     * lock keeps its border.
     */
    @Test
    public void tapRowSelectsHighlightsAndConnects() throws Exception {
        PhoneHost.start();
        LockDevice lock = PhoneHost.registeredLock("eLock_C01");
        LockDevice other = PhoneHost.registeredLock("eLock_K02");
        // A LockDevice advertises to the app's scans and accepts a GATT connection only after
        // powerOn.
        lock.powerOn();
        other.powerOn();
        ActivityController<Activity> main = PhoneHost.launch();
        Activity activity = main.get();

        lockList(activity).getChildAt(0).performClick();
        PhoneHost.run(3);

        // A tap both saves the choice in the setting row and makes Core connect to that lock.
        // isConnected is true while the LockDevice holds the app's GATT.
        assertEquals("eLock_C01", DbAdapter.getSetting().getLastSelectedLockID());
        assertEquals("eLock_C01", Core.getInstance().getSelectedLockConnect().getLockDeviceName());
        ShadowGradientDrawable selected = border(lockList(activity).getChildAt(0));
        // The chosen row gets a 3-wide #48E569 border, and any other row keeps a 1-wide border.
        assertEquals(3, selected.getStrokeWidth());
        assertEquals(Color.parseColor("#48E569"), selected.getStrokeColor());
        assertEquals(1, border(lockList(activity).getChildAt(1)).getStrokeWidth());
        assertTrue(lock.isConnected());

        lockList(activity).getChildAt(1).performClick();
        PhoneHost.run(5);
        // Choosing the other lock drops the first link. LockDevice clears its GATT when it sees
        // the disconnect, so isConnected turns false.
        assertFalse(lock.isConnected());
        assertTrue(other.isConnected());
        assertEquals(3, border(lockList(activity).getChildAt(1)).getStrokeWidth());

        lockList(activity).getChildAt(1).findViewById(R.id.actionButton).performClick();
        ActivityController<Activity> update = PhoneHost.follow(main);
        ((EditText) update.get().findViewById(R.id.updateNameEditText)).setText("Back door");
        update.get().findViewById(R.id.saveLockButton).performClick();
        shadowOf(update.get()).clickMenuItem(android.R.id.home);
        PhoneHost.back(update, main);
        lockList(activity).getChildAt(1).performClick();
        PhoneHost.run(1);
        // After the rename, the row shows the new name in place of the device name and keeps the
        // selected border.
        assertEquals("Back door", text(lockList(activity).getChildAt(1), R.id.id));
        assertEquals(3, border(lockList(activity).getChildAt(1)).getStrokeWidth());
    }

    /** At launch the lock chosen last is chosen again, connects and is locked from Control. */
    @Test
    public void lastChosenLockIsChosenAgainAtLaunch() throws Exception {
        PhoneHost.start();
        PhoneHost.registeredLock("eLock_C01").powerOn();
        LockDevice last = PhoneHost.registeredLock("eLock_K02");
        last.powerOn();
        // The choice is saved before launch, so the app picks K02 and connects without a tap.
        Setting setting = DbAdapter.getSetting();
        setting.setLastSelectedLockID("eLock_K02");
        DbAdapter.updateSetting(setting);

        Activity activity = PhoneHost.launch().get();
        PhoneHost.run(3);

        assertEquals("eLock_K02", Core.getInstance().getSelectedLockConnect().getLockDeviceName());
        assertEquals(3, border(lockList(activity).getChildAt(1)).getStrokeWidth());
        assertTrue(last.isConnected());
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        // The frame count is taken before the tap, so the index points at the first frame the
        // control button sends.
        int frames = last.received.size();
        activity.findViewById(R.id.controlButton).performClick();
        PhoneHost.run(0);
        // LockDevice treats 0xa6 as closing the door (0xa5 opens it), so the control button locked
        // the chosen lock.
        assertEquals((byte) 0xa6, last.received.get(frames)[0]);
    }

    @Test
    public void settingsPageShowsWorkingHelpLink() throws Exception {
        PhoneHost.start();
        Activity activity = PhoneHost.launch().get();

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(3, false);
        PhoneHost.run(1);

        TextView link = page(activity, SettingFragment.class).findViewById(R.id.helpLinkLabel);
        String url = activity.getString(R.string.help_link);
        // The URL must appear as visible text carried by exactly one URLSpan with the same URL.
        // Without LinkMovementMethod, a tap on the span would do nothing.
        assertTrue(PhoneHost.texts(activity).contains(url));
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        assertEquals(1, spans.length);
        assertEquals(url, spans[0].getURL());
        assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
    }

    /**
     * Returns the view of the first attached fragment of the given class. When none is attached,
     * it fails with an AssertionError naming the class rather than returning null.
     */
    private static View page(Activity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView lockList(Activity activity) {
        // LockFragment's root view must itself be the RecyclerView, or this cast fails.
        return (RecyclerView) page(activity, LockFragment.class);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Reads the resource id Robolectric records for the drawable, so the check is on which
        // mipmap was set.
        return shadowOf(((ImageView) row.findViewById(R.id.lockTypeImageView)).getDrawable()).getCreatedFromResId();
    }

    private static ShadowGradientDrawable border(View row) {
        // The lockLayout background must be a GradientDrawable, whose shadow exposes the stroke
        // width and colour the app set.
        return shadowOf((GradientDrawable) row.findViewById(R.id.lockLayout).getBackground());
    }
}
