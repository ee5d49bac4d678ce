package tw.com.velvetor.EZSmart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import standin.LockDevice;
import tw.com.velvetor.EZSmart.Key.ShareKeyContent;
import tw.com.velvetor.EZSmart.Lock.LockContent;
import tw.com.velvetor.EZSmart.Lock.Scan.LockScan;
import tw.com.velvetor.EZSmart.Record.RecordContent;
import tw.com.velvetor.EZSmart.bluetoothLE.LeGatt;
import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.main.Core;
import tw.com.velvetor.EZSmart.main.LockService;
import tw.com.velvetor.EZSmart.model.Key;
import tw.com.velvetor.EZSmart.model.Lock;

/**
 * Plays the phone's part that Robolectric leaves to its caller: a fresh app process, the user's
 * answers to the permission dialogs, Bluetooth switched on, the system binding LockService, and
 * the launcher starting the app. It also reads the screen the way a user looks at it, and puts
 * a lock registered earlier on the phone.
 */
public final class PhoneHost {

    private PhoneHost() {
    }

    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        freshProcess();
        // Animations off, as the phone's developer setting does: a progress ring restarted every
        // second (the control screen) would otherwise move the clock frame by frame inside every
        // idle, without end.
        ValueAnimator.setDurationScale(0f);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent serviceIntent = new Intent(app, LockService.class);
        IBinder binder = Robolectric.buildService(LockService.class, serviceIntent).create().get().onBind(serviceIntent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LockService.class), binder);
        return app;
    }

    /** Starts the launcher activity named in the manifest, found through the package manager. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        run(1);
        return controller;
    }

    /** Lets the main looper run for that many seconds of app time. */
    public static void run(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /**
     * Opens the screen the given one started last, as the system would, and pauses the given one
     * under it; null when it started none.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> follow(ActivityController<? extends Activity> from) throws ClassNotFoundException {
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        from.pause();
        Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(type, next).setup();
        run(1);
        return controller;
    }

    /**
     * A screen started for a result closes: it pauses, its result reaches the screen that started
     * it, which comes back to the front, and then it goes, in the order the system keeps.
     */
    public static void back(ActivityController<? extends Activity> from, ActivityController<? extends Activity> to) {
        from.pause();
        shadowOf(to.get()).receiveResult(shadowOf(to.get()).getNextStartedActivityForResult().intent,
                shadowOf(from.get()).getResultCode(), null);
        to.resume();
        from.stop().destroy();
        run(1);
    }

    /**
     * A lock registered before the run, switched off, its address made from its name: the rows
     * LockService's registration writes (the lock with its defaults; the owner key, named after
     * the lock, in slot 1, type A) and the same random key held by the lock in slot 1.
     */
    public static LockDevice registeredLock(String name) {
        int hash = name.hashCode();
        LockDevice device = new LockDevice(name,
                String.format("00:11:22:33:%02X:%02X", (hash >> 8) & 0xff, hash & 0xff), "123456");
        device.keys[1] = new byte[4];
        new Random().nextBytes(device.keys[1]);
        DbAdapter.init(RuntimeEnvironment.getApplication());
        String owner = DbAdapter.getSetting().getOwnerID();
        Lock lock = new Lock();
        lock.setName(name);
        lock.setDeviceName(name);
        lock.setAutoLockTime(30);
        lock.setBatteryLevel(999);
        lock.setEditable(1);
        lock.setOwnerID(owner);
        lock.setRegistered(1);
        lock.setTouchRange(70);
        lock.setNearFieldRange(70);
        // Touch and near field per model, as the registration sets them.
        lock.setTouchEnabled(name.matches(".*_[BTCKPHA].*") ? 1 : 0);
        lock.setNearFieldEnabled(name.matches(".*_[CD].*") ? 1 : 0);
        lock.setVersion(device.firmware);
        lock.setPasscode(device.passcode);
        lock.setOutSaveZone(0);
        lock.setIndoor(0);
        lock.setLatitude(0.0);
        lock.setLongitude(0.0);
        lock.setIndoorUnlockOnce(0);
        lock.setSensitivity(0xA3);
        lock.setUuid(UUID.randomUUID().toString());
        DbAdapter.insertLock(lock);
        // The registration keeps whole seconds only.
        long now = System.currentTimeMillis() / 1000 * 1000;
        insertKey(name, name + " key", 1, "A", owner, device.keys[1], now, now);
        return device;
    }

    /**
     * Stores a key of a lock, with master "NONE" and option "Both", valid between the given
     * times; returns its uuid.
     */
    public static String insertKey(String lock, String name, int slot, String type, String ownerId, byte[] key,
            long start, long end) {
        String uuid = UUID.randomUUID().toString();
        DbAdapter.insertKey(new Key(name, lock, "NONE", uuid, slot, type, Utilities.getHex(key),
                new Timestamp(start), new Timestamp(end), "Both", ownerId));
        return uuid;
    }

    /** Every text on the screen of an activity, and in a dialog over it. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * A new process starts with new singletons and empty static lists; under one test JVM they
     * are reset by hand.
     */
    private static void freshProcess() {
        renew(Core.getInstance(), Core.class);
        renew(LeGatt.getInstance(), LeGatt.class);
        LockScan.ITEMS.clear();
        LockContent.ITEMS.clear();
        RecordContent.ITEMS.clear();
        ShareKeyContent.SHARE_KEY_ITEMS.clear();
        // The broadcast manager is one per process; the old one still holds the receivers of the
        // last test's screens and service.
        try {
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> void renew(T instance, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T fresh = constructor.newInstance();
            for (Field field : type.getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(fresh);
                // Inner-class fields (callbacks, runnables) stay bound to the singleton itself.
                boolean isInner = value != null && value.getClass().getEnclosingClass() == type;
                if (!Modifier.isStatic(field.getModifiers()) && !isInner) {
                    field.set(instance, value);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
