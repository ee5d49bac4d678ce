package tw.com.velvetor.EZSmart.Lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.LockDevice;
import tw.com.velvetor.EZSmart.PhoneHost;
import tw.com.velvetor.EZSmart.R;
import tw.com.velvetor.EZSmart.bluetoothLE.LeGatt;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.model.Lock;

/**
 * A registered lock locked and unlocked from its control screen, opened from the lock row's
 * icon; the ext-lock screens of _X1 and _X2 locks; the battery rules of that screen; the link's
 * commands while the lock is connected.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlLockActivityTest {

    /**
     * Taps the lock icon of a row on the Locks page and opens the control screen it starts, after
     * the broadcast the tap sent (as on a phone, where the new screen comes after it).
     */
    public static ActivityController<Activity> openControl(ActivityController<Activity> main, int row) throws Exception {
        RecyclerView list = main.get().findViewById(R.id.lockList);
        list.getChildAt(row).findViewById(R.id.lockTypeImageView).performClick();
        PhoneHost.run(0);
        return PhoneHost.follow(main);
    }

    /** Presses a button: the first frame the lock then gets, and the first status shown after. */
    static List<String> press(View button, LockDevice device, List<String> shown) {
        int frames = device.received.size();
        int texts = shown.size();
        button.performClick();
        PhoneHost.run(0);
        return Arrays.asList(String.format("%02x", device.received.get(frames)[0]), shown.get(texts));
    }

    @Test
    public void lockAndUnlockFromTheControlScreen() throws Exception {
        PhoneHost.start();
        LockDevice device = PhoneHost.registeredLock("eLock_C01");
        ActivityController<Activity> main = PhoneHost.launch();
        Activity control = openControl(main, 0).get();
        TextView status = control.findViewById(R.id.lockStatusView);
        assertTrue(status.getText().toString().startsWith("Searching"));

        List<String> shown = watch(control);
        device.powerOn();
        PhoneHost.run(3.5);
        assertEquals(Arrays.asList("Connecting", "Connected", "Authenticating", "Authenticated", "Locked"),
                shown.subList(0, 5));
        // Once authenticated, each RSSI read sends an unlock (a5), so the door is open by now.
        assertEquals("Unlocked", status.getText().toString());
        assertEquals(100f, ((CircularProgressBar) control.findViewById(R.id.circularProgress)).getProgress(), 0.1f);
        assertTrue(device.doorOpen);

        // Each press sends the opposite command; the lock's answer is shown.
        View button = control.findViewById(R.id.controlButton);
        assertEquals(Arrays.asList("a6", "Locked"), press(button, device, shown));
        assertFalse(device.doorOpen);
        assertEquals(Arrays.asList("a5", "Unlocked"), press(button, device, shown));
        assertTrue(device.doorOpen);
        assertEquals(100, (int) DbAdapter.getLock("eLock_C01").getBatteryLevel());
    }

    /**
     * An _X1 lock shows one ext-lock button, an _X2 lock two: a press on the ext lock the lock
     * has not selected selects it (b0 with 129 + its number), and the app then operates it once
     * the lock confirms; a press on the selected one operates it at once.
     */
    @Test
    public void extLockScreens() throws Exception {
        PhoneHost.start();
        LockDevice x1 = PhoneHost.registeredLock("eLock_X1");
        LockDevice x2 = PhoneHost.registeredLock("eLock_X2");
        x1.powerOn();
        x2.powerOn();
        ActivityController<Activity> main = PhoneHost.launch();
        ActivityController<Activity> control = openControl(main, 0);
        PhoneHost.run(3.5);
        List<String> shown = watch(control.get());
        assertEquals(View.INVISIBLE, control.get().findViewById(R.id.extButtonLeft).getVisibility());
        View button = control.get().findViewById(R.id.controlButton);
        assertEquals(Arrays.asList("a6", "Locked"), press(button, x1, shown));
        assertEquals(R.mipmap.ic_ext_locked, shadowOf(button.getBackground()).getCreatedFromResId());

        // Leaving the screen for the lock list, then the _X2 lock's icon.
        control.pause().stop().destroy();
        main.resume();
        control = openControl(main, 1);
        PhoneHost.run(3.5);
        shown = watch(control.get());
        assertEquals(View.INVISIBLE, control.get().findViewById(R.id.controlButton).getVisibility());
        assertTrue(PhoneHost.texts(control.get()).containsAll(Arrays.asList("Lock 1", "Lock 2", "Unlocked")));
        assertEquals(1, x2.extLockSelected);

        View right = control.get().findViewById(R.id.extButtonRight);
        assertEquals(Arrays.asList("b0", "Unlocked"), press(right, x2, shown));
        byte[] select = x2.received.get(x2.received.size() - 2);
        assertEquals(131, select[2] & 0xff);
        assertEquals(2, x2.extLockSelected);
        assertEquals("a6", String.format("%02x", x2.received.get(x2.received.size() - 1)[0]));
        assertEquals("Locked", status(control.get()));

        // A second press operates ext lock 2 at once (an RSSI read may have opened it meanwhile).
        PhoneHost.run(0.6);
        List<String> expected = status(control.get()).equals("Locked")
                ? Arrays.asList("a5", "Unlocked") : Arrays.asList("a6", "Locked");
        assertEquals(expected, press(right, x2, shown));
        assertEquals(2, x2.extLockSelected);
    }

    /** A renamed _X2 lock (its name without the suffix) shows its state on the ext-lock button. */
    @Test
    public void renamedExtLockShowsItsStateOnTheExtButton() throws Exception {
        PhoneHost.start();
        LockDevice x2 = PhoneHost.registeredLock("eLock_X2");
        Lock row = DbAdapter.getLock("eLock_X2");
        row.setName("Garage");
        DbAdapter.updateLock(row);
        x2.powerOn();
        Activity control = openControl(PhoneHost.launch(), 0).get();
        PhoneHost.run(3.5);

        assertEquals("Unlocked", status(control));
        View left = control.findViewById(R.id.extButtonLeft);
        assertEquals(R.mipmap.ic_ext_unlocked, shadowOf(left.getBackground()).getCreatedFromResId());
    }

    /**
     * At a battery level of 20 or less every lock state shown comes with a warning; at 1 or less
     * an ext-lock press is refused with an alert.
     */
    @Test
    public void lowBatteryWarnsAndRefuses() throws Exception {
        PhoneHost.start();
        LockDevice device = PhoneHost.registeredLock("eLock_X2");
        device.batteryRaw = 112;
        device.powerOn();
        ActivityController<Activity> main = PhoneHost.launch();
        Activity control = openControl(main, 0).get();
        PhoneHost.run(3.5);
        assertTrue(PhoneHost.texts(control).contains(control.getString(R.string.battery_20_alert)));
        assertEquals(20, (int) DbAdapter.getLock("eLock_X2").getBatteryLevel());

        device.batteryRaw = 100;
        PhoneHost.run(1);
        assertEquals(1, (int) DbAdapter.getLock("eLock_X2").getBatteryLevel());
        int frames = device.received.size();
        control.findViewById(R.id.extButtonLeft).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(control.getString(R.string.lock_list_battery_low_battery_message), message.getText().toString());
        assertEquals(frames, device.received.size());
        // The lock is let go; the screen stays and shows it disconnected.
        PhoneHost.run(1);
        assertFalse(device.isConnected());
        assertFalse(control.isFinishing());
        assertTrue(status(control).startsWith("Searching"));
    }

    /**
     * The link drops while a frame is on its way, so that write never completes: the screen
     * connects again, the lock is authenticated and a press operates it.
     */
    @Test
    public void linkDroppedDuringAWriteConnectsAgain() throws Exception {
        PhoneHost.start();
        LockDevice device = PhoneHost.registeredLock("eLock_C01");
        device.powerOn();
        Activity control = openControl(PhoneHost.launch(), 0).get();
        PhoneHost.run(3.5);
        List<String> shown = watch(control);
        shadowOf(appGatt()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        View button = control.findViewById(R.id.controlButton);
        button.performClick();
        PhoneHost.run(0);
        device.dropLink();
        PhoneHost.run(5);

        assertTrue(device.isConnected());
        assertTrue(Core.getInstance().isSecurityPassed());
        List<String> expected = status(control).equals("Locked")
                ? Arrays.asList("a5", "Unlocked") : Arrays.asList("a6", "Locked");
        assertEquals(expected, press(button, device, shown));
    }

    /**
     * While the lock is connected: commands queued one after another through LeGatt.addCmd all
     * reach it, and a sensitivity change sends it no keypad-code read.
     */
    @Test
    public void queuedCommandsAndSensitivityChange() throws Exception {
        PhoneHost.start();
        LockDevice device = PhoneHost.registeredLock("eLock_C01");
        device.powerOn();
        openControl(PhoneHost.launch(), 0);
        PhoneHost.run(3.5);
        int frames = device.received.size();
        Map<String, byte[]> key = new HashMap<>();
        key.put("ENCRYPTED_KEY", device.keys[1]);
        LeGatt.getInstance().addCmd(LeGatt.CmdType.CMD_LOCK_DOOR, key);
        LeGatt.getInstance().addCmd(LeGatt.CmdType.CMD_UNLOCK_DOOR, key);
        PhoneHost.run(0);
        assertEquals(frames + 2, device.received.size());
        assertEquals((byte) 0xa6, device.received.get(frames)[0]);
        assertEquals((byte) 0xa5, device.received.get(frames + 1)[0]);

        Intent adjust = new Intent("tw.com.velvetor.ezsmart.LOCK_ADJUST_SENSITIVITY");
        adjust.putExtra("SENSITIVITY_LEVEL", 3);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(adjust);
        PhoneHost.run(0);
        for (byte[] frame : device.received.subList(frames + 2, device.received.size())) {
            assertFalse(frame.length > 1 && frame[0] == (byte) 0xa7 && frame[1] == 0x07);
        }
    }

    /** The app's link to the lock, which LeGatt holds. */
    private static BluetoothGatt appGatt() throws ReflectiveOperationException {
        Field gatt = LeGatt.class.getDeclaredField("mBluetoothGatt");
        gatt.setAccessible(true);
        return (BluetoothGatt) gatt.get(LeGatt.getInstance());
    }

    private static String status(Activity control) {
        return ((TextView) control.findViewById(R.id.lockStatusView)).getText().toString();
    }

    /** Records each status text the control screen shows from now on (animation dots aside). */
    static List<String> watch(Activity control) {
        List<String> shown = new ArrayList<>();
        ((TextView) control.findViewById(R.id.lockStatusView)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (!text.endsWith(".") && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text))) {
                    shown.add(text);
                }
            }
        });
        return shown;
    }
}
