package tw.com.velvetor.EZSmart.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tw.com.velvetor.EZSmart.db.DbAdapter;
import tw.com.velvetor.EZSmart.model.LockConnect;

/**
 * The indoor location distance rule: LocationService, fed fixes through the Play services
 * stand-in, compares each with the selected lock's stored position and sets its range flags.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private static final double LOCK_LAT = 25.0330;
    private static final double LOCK_LON = 121.5654;

    private Application mApp;
    private LocationManager mLocationManager;
    private LockConnect mLock;
    private LocationService mService;
    private final List<Location> mReceived = new ArrayList<>();

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        DbAdapter.init(mApp);
        mLocationManager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);

        mLock = new LockConnect();
        mLock.setLockDeviceName("EZ_TEST");
        mLock.setLockIndoorEnabled(true);
        mLock.setLockUnlockIndoorOnce(true);
        mLock.setLatitude(LOCK_LAT);
        mLock.setLongitude(LOCK_LON);
        Core.getInstance().setSelectedLockConnect(mLock);

        // As LockService.onBind and its bind handler do.
        mService = new LocationService(mApp);
        mService.startListening(mReceived::add);
    }

    @After
    public void tearDown() {
        mService.startListening(null);
        Core.getInstance().setSelectedLockConnect(null);
    }

    /**
     * A fix 222 m away marks the lock out of range at once; fixes 4 m away clear that only on
     * the third in a row, which also marks the lock indoor. After stopping, fixes no longer arrive.
     */
    @Test
    public void fixesFarThenNearSetTheLockFlags() throws Exception {
        mService.startLocationServiceUpdate();
        idle();

        deliver(LOCK_LAT + 0.002, LOCK_LON);
        assertEquals(1, mReceived.size());
        assertTrue(flag("outOfRange"));
        assertFalse(flag("indoor"));
        assertFalse(mLock.isLockUnlockIndoorOnce());

        deliver(LOCK_LAT + 0.00004, LOCK_LON);
        assertTrue(flag("outOfRange"));
        deliver(LOCK_LAT + 0.00004, LOCK_LON);
        assertTrue(flag("outOfRange"));
        deliver(LOCK_LAT + 0.00004, LOCK_LON);
        assertFalse(flag("outOfRange"));
        assertTrue(flag("indoor"));
        assertEquals(4, mReceived.size());

        mService.stopLocationServiceUpdate();
        idle();
        deliver(LOCK_LAT + 0.002, LOCK_LON);
        assertEquals(4, mReceived.size());
        assertFalse(flag("outOfRange"));
    }

    /** Two fixes 4 m away, then one 22 m away whose average with the last is near: not indoor. */
    @Test
    public void oneFarFixAfterNearOnesDoesNotMarkTheLockIndoor() {
        mService.startLocationServiceUpdate();
        idle();
        deliver(LOCK_LAT + 0.00004, LOCK_LON);
        deliver(LOCK_LAT + 0.00004, LOCK_LON);
        deliver(LOCK_LAT + 0.0002, LOCK_LON);
        assertFalse(flag("indoor"));
    }

    /** A lock with its latitude but no longitude stored is not compared with the fixes. */
    @Test
    public void lockWithoutLongitudeIsNotCompared() {
        mLock.setLongitude(null);
        mService.startLocationServiceUpdate();
        idle();
        deliver(LOCK_LAT + 0.002, LOCK_LON);
        assertEquals(1, mReceived.size());
        assertFalse(flag("outOfRange"));
    }

    /**
     * Motion starts the fixes, a still minute stops them, and the next motion starts them again.
     */
    @Test
    public void motionAfterAStillMinuteStartsFixesAgain() {
        SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        // Motion detection starts with the service, so it is made again with the accelerometer.
        mService = new LocationService(mApp);
        mService.startListening(mReceived::add);

        move(sensors, accelerometer, 2f);
        deliver(LOCK_LAT + 0.002, LOCK_LON);
        assertEquals(1, mReceived.size());

        move(sensors, accelerometer, 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        deliver(LOCK_LAT + 0.002, LOCK_LON);
        assertEquals(1, mReceived.size());

        move(sensors, accelerometer, 2f);
        deliver(LOCK_LAT + 0.002, LOCK_LON);
        assertEquals(2, mReceived.size());
    }

    /**
     * With both providers off the settings check fails as resolvable, so no fix is requested;
     * once a provider is on, the next start gets fixes.
     */
    @Test
    public void providersOffMeansNoFixes() {
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        mService.startLocationServiceUpdate();
        idle();

        assertTrue(ShadowLog.getLogsForTag("LocationService").stream().anyMatch(
                log -> log.msg.startsWith("Location settings are not satisfied")));

        deliver(LOCK_LAT + 0.002, LOCK_LON);
        assertTrue(mReceived.isEmpty());
        assertFalse(flag("outOfRange"));

        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mService.startLocationServiceUpdate();
        idle();
        deliver(LOCK_LAT + 0.002, LOCK_LON);
        assertEquals(1, mReceived.size());
    }

    /** The phone moves (x = 2) or lies still (x = 0). */
    private static void move(SensorManager sensors, Sensor accelerometer, float x) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, 0f, 9.8f}).build());
        idle();
    }

    private void deliver(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        shadowOf(mLocationManager).simulateLocation(location);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * LockConnect has setters but no getters for its range flags, so they are read directly.
     */
    private boolean flag(String name) {
        try {
            Field field = LockConnect.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getBoolean(mLock);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
