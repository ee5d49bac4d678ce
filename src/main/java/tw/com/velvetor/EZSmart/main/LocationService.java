/*
 * Turns accelerometer motion into location tracking and decides whether the phone is near the lock
 * selected in Core. Constructing an instance wires everything up: it builds the fused-location
 * request and callback, starts listening to the accelerometer, and starts a one-second handler
 * loop. A motion event turns location updates on, but only when the selected lock has indoor mode
 * enabled; the loop turns them off after about a minute with no motion. Each fix is stored in
 * Core, passed to the registered listener, and compared with the lock's coordinates to set its
 * indoor and out-of-range flags. isLocationUpdateOn and mRequestingLocationUpdates are shared by
 * these paths to guard against repeated starts and stops.
 */
package tw.com.velvetor.EZSmart.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

import tw.com.velvetor.EZSmart.Accelerometer.AccelerometerListener;
import tw.com.velvetor.EZSmart.Accelerometer.AccelerometerManager;

public class LocationService {

    private static final String logTitle = "LocationService";

    // Location request
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    /**
     * requestLocationUpdates and removeLocationUpdates both receive this instance, so the removal
     * matches the request.
     */
    private LocationCallback mLocationCallback;
    /**
     * Holds the newest fix delivered to the callback; it stays null until the first fix arrives.
     */
    private Location mLocation;

    // Acceleration monitoring
    private Context mContext;
    /**
     * Created with the no-argument constructor, so the monitor loop runs on the looper of the
     * thread that constructs this service.
     */
    private Handler mHandler = new Handler();
    /**
     * True from the moment requestLocationUpdates is called until removal completes;
     * stopLocationUpdates does nothing while it is false.
     */
    private Boolean mRequestingLocationUpdates = false;
    private static int SCHEDULE_MONITOR_ACCELERATION_INTERVAL = 1000;        // 1 second
    /**
     * Static, so one listener is shared by every instance, and startListening replaces it.
     */
    private static LocationServiceListener listener;

    // some parameter values
    private double selLocX, selLocY;
    private double locX, locY, locX1, locY1, locX2, locY2, locX3, locY3;
    /**
     * Counts consecutive one-second ticks without motion; any motion resets it, and so does having
     * no lock selected.
     */
    private int accelerateCounter;
    /**
     * Set before the asynchronous settings check starts. A stop, a failed check or a missing
     * permission clears it. While it is set, repeated motion events do not start updates again.
     */
    private boolean isLocationUpdateOn;
    /**
     * Written by the accelerometer listener and read by the monitor loop.
     */
    private boolean isAccelerating;
    /**
     * Counts qualifying fixes within 15 m that are needed before the lock is marked indoor.
     */
    private int indoorCount;
    /**
     * Holds recent distances to the lock in metres; after each fix it has at most two entries.
     */
    private ArrayList<Double> mDistList;

    // core class
    private Core core;

    /**
     * Package-private. Construction immediately starts motion listening and the monitor loop, so
     * they need no separate start call.
     */
    LocationService(Context context) {
        accelerateCounter = 0;
        isLocationUpdateOn = false;
        isAccelerating = false;
        core = Core.getInstance();
        indoorCount = 0;

        locX = 0.0;
        locY = 0.0;
        selLocX = 0.0;
        selLocY = 0.0;
        locX3 = 0.0;
        locY3 = 0.0;

        mDistList = new ArrayList<>();

        Log.d(logTitle, "LocationService");

        initializeLocationService(context);
    }

    private void initializeLocationService(Context context) {

        mContext = context;

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        mSettingsClient = LocationServices.getSettingsClient(mContext);

        // The callback and request must exist before the settings request is built from
        // mLocationRequest, and before motion detection can reach startLocationUpdates, which uses
        // all three.
        createLocationCallback();
        createLocationRequest();
        buildLocationSettingsRequest();

        // Start motion detection
        startMotionDetection();

        // start acceleration monitor for scheduling location update
        scheduleMonitorAccelerationTask();
    }

    /**
     * Asks for high-accuracy fixes every 1000 ms and accepts them as often as every 500 ms.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


    /**
     * Wraps the request so that checkLocationSettings can test whether the device settings allow
     * it.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }


    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // When several fixes arrive in one batch, only the newest one is used.
                mLocation = locationResult.getLastLocation();

                Log.d(logTitle, "onLocationResult=" + mLocation);

                // notify the listener of the new location
                if (listener != null)
                    listener.onLocationUpdate(mLocation);

                // read current latitude and longitude in degrees
                locY = mLocation.getLatitude();
                locX = mLocation.getLongitude();

                // cache location info at Core class
                core.setLocX(locX);
                core.setLocY(locY);

                // copy current location into the history fields
                locX1 = locX;
                locY1 = locY;
                locX2 = locX1;
                locY2 = locY1;
                locX3 = locX2;
                locY3 = locY2;

                // no lock is selected
                if(core.getSelectedLockConnect() == null) {
                    // Returning here leaves Core's location updated but the lock state untouched.
                    return;
                }

                // lock's longitude or latitude is not set
                if (core.getSelectedLockConnect().getLongitude() == null ||
                        core.getSelectedLockConnect().getLatitude() == null) {
                    return;
                }

                // lock's longitude and latitude are zero
                if (core.getSelectedLockConnect().getLongitude() == 0.0 &&
                        core.getSelectedLockConnect().getLatitude() == 0.0) {
                    Log.d(logTitle, "onLocationUpdate long and lat is zero");
                    return;
                }


                // lock indoor lock is not enabled
                if (!core.getSelectedLockConnect().isLockIndoorEnabled()) {
                    Log.d(logTitle, "onLocationUpdate lockIndoor not enabled");
                    return;
                }

                // Distance in metres from this fix to the lock. It can be NaN when acos gets an
                // argument just above 1.
                double dist = meterDistanceBetweenPoints(locY, locX,
                        Core.getInstance().getSelectedLockConnect().getLatitude(), Core.getInstance().getSelectedLockConnect().getLongitude());
                core.setDistanceDifference(dist);

                mDistList.add(dist);

                double avg = 0.0;

                // average the last distances once more than two were collected
                if (mDistList.size() > 2) {
                    // Dropping the oldest entry leaves two, so the average covers the last two
                    // fixes. For example, distances 20, 10 and 12 leave [10, 12] and give avg 11.
                    mDistList.remove(0);

                    double total = 0.0;
                    for (Double val : mDistList)
                    {
                        total += val;
                    }

                    avg = total / mDistList.size();

                    Log.d(logTitle, "onLocationUpdate avg=" + avg);
                }

                // Until a third fix arrives the average stays 0, so the single distance decides.
                // An average that is exactly 0 is also replaced by dist.
                if (avg == 0.0) {
                    avg = dist;
                }

                if (avg > 15.0)
                {
                    // Being out of range resets the indoor count and clears the lock's
                    // unlock-indoor-once flag.
                    indoorCount = 0;
                    core.getSelectedLockConnect().setIndoor(false);
                    // lock is out of range
                    core.getSelectedLockConnect().setOutOfRange(true);
                    core.getSelectedLockConnect().setLockUnlockIndoorOnce(false);

                } else if (avg > 0 && dist < 15)
                {
                    // lock is in range
                    if (indoorCount >= 2) {
                        // Needs three qualifying fixes without an intervening reset. The count
                        // goes from 0 to 1, then from 1 to 2, and the third fix finds 2, marks the
                        // lock indoor and restarts the count.
                        core.getSelectedLockConnect().setIndoor(true);
                        core.getSelectedLockConnect().setOutOfRange(false);
                        indoorCount = 0;
                    } else {
                        indoorCount++;
                    }

                } else if (dist < 15 || Double.isNaN(dist)) {
                    // Reached by a fix at the stored point itself (0 m, or NaN from the rounding
                    // of acos); a fix 15 m or more away with a near average changes nothing.
                    indoorCount = 0;
                    core.getSelectedLockConnect().setIndoor(true);
                    // lock is in range
                    core.getSelectedLockConnect().setOutOfRange(false);
                }
            }
        };
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    private void startLocationUpdates() {

        // The request is issued only after the asynchronous settings check succeeds, so updates
        // begin some time after this method returns.
        Log.d(logTitle, "startLocationUpdates");

        // Begin by checking if the device has the necessary location settings.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                        // A stop while the check was pending leaves the updates off.
                        if (!isLocationUpdateOn) {
                            return;
                        }

                        // Proceeds if either fine or coarse permission is granted. Otherwise
                        // mRequestingLocationUpdates stays false and the next start tries again.
                        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            Log.e(logTitle, "startLocationUpdate permission required");
                            isLocationUpdateOn = false;
                            return;
                        }

                        // Set before requesting, so a stop issued after this point removes the
                        // callback.
                        mRequestingLocationUpdates = true;

                        Log.d(logTitle, "startLocationUpdates requestLocationUpdates");

                        // Looper.myLooper() is the looper of the thread running onSuccess, so
                        // fixes are delivered on that thread.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // No updates run, so the next start tries again.
                        isLocationUpdateOn = false;
                        // Only the two listed codes get specific handling; any other code just
                        // leaves isLocationUpdateOn cleared.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.e(logTitle, "Location settings are not satisfied. Attempting to upgrade location settings ");
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be " +
                                        "fixed here. Fix in Settings.";
                                Log.e(logTitle, errorMessage);
                                // The user sees this message because the app cannot fix this
                                // settings failure itself.
                                Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();

                                mRequestingLocationUpdates = false;
                        }
                    }
                });
    }


    /**
     * Removal completes asynchronously. Until it does, mRequestingLocationUpdates stays true, so a
     * second stop in that window calls removeLocationUpdates again.
     */
    private void stopLocationUpdates() {

        if (!mRequestingLocationUpdates) {
            Log.d(logTitle, "stopLocationUpdates: updates never requested, no-op.");
            return;
        }

        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Cleared on completion whether the removal succeeded or failed.
                        mRequestingLocationUpdates = false;
                    }
                });
    }


    private void startMotionDetection() {
        Log.i(logTitle, "startMotionDetection");

        // Without an accelerometer no listener is registered, so only startLocationServiceUpdate
        // can turn location updates on.
        if (AccelerometerManager.isSupported(mContext)) {
            //Start Accelerometer Listening
            AccelerometerManager.startListening(new AccelerometerListener() {
                public void onAccelerationChanged(float x, float y, float z) {
                    // Motion means an x or y reading beyond ±1; z is ignored. For example, (0.5,
                    // -1.2, 9.8) counts as moving and (0.5, 0.9, 9.8) does not.
                    if (x > 1 || x < -1 || y > 1 || y < -1) {
                        isAccelerating = true;

                        // isLocationUpdateOn is set before starting, so later motion events do not
                        // request again. stopLocationServiceUpdate, which the idle stop in the
                        // monitor task also uses, clears it, and so does a start that fails.
                        if (!isLocationUpdateOn) {

                            // make sure it is not null
                            if (core.getSelectedLockConnect() == null) {
                                return;
                            }

                            // only request location updates when lock indoor is enabled
                            if(core.getSelectedLockConnect().isLockIndoorEnabled()) {
                                isLocationUpdateOn = true;

                                startLocationUpdates();
                            }
                        }
                    } else {
                        isAccelerating = false;
                    }
                }

                // Linear acceleration events are ignored.
                public void onLinearAcclerationChanged(float x, float y, float z) {
                }
            });
        }
    }


    /**
     * Stops only the accelerometer; the monitor loop keeps running.
     */
    public void stopMotionDetection() {
        Log.i(logTitle, "stopListeningMotionSensor");

        if (AccelerometerManager.isListening()) {
            //Stop Accelerometer Listening
            AccelerometerManager.stopListening();
        }
    }


    public void startListening(LocationServiceListener service)
    {
        // Replaces the static listener, so only the most recent registration receives fixes.
        this.listener = service;
    }


    /**
     * Reposts itself at the end of every run, so it ticks once a second for as long as the
     * handler's looper runs; no code here removes it.
     */
    private void scheduleMonitorAccelerationTask() {
        mHandler.postDelayed(new Runnable() {
            public void run() {

                // make sure it is not null
                if (core.getSelectedLockConnect() == null) {
                    // With no lock selected the idle count is held at 0, so this loop cannot stop
                    // updates until a lock is selected.
                    accelerateCounter = 0;
                } else {

                    if (isAccelerating) {

                        if (core.getSelectedLockConnect() != null) {
                            core.getSelectedLockConnect().setLocationNotMoving(false);
                        }

                        // detect moving
                        accelerateCounter = 0;
                    } else {

                        // detect STOP moving
                        if (accelerateCounter >= 60) { // 60 * 1 second
                            // The counter rises once per quiet tick up to 60. The 61st consecutive
                            // quiet tick, about 61 seconds after motion ends, stops updates and
                            // marks the lock not moving.
                            Log.d(logTitle, "stopLocationUpdate 1");

                            stopLocationServiceUpdate();
                            accelerateCounter = 0;

                            // make sure it is not null
                            if (core.getSelectedLockConnect() != null) {
                                core.getSelectedLockConnect().setLocationNotMoving(true);
                            }
                        } else {
                            accelerateCounter++;
                        }
                    }
                }

                scheduleMonitorAccelerationTask();

            }
        }, SCHEDULE_MONITOR_ACCELERATION_INTERVAL);
    }


    /**
     * Public start that skips the motion trigger and the indoor-enabled check. It is ignored while
     * updates are on or pending.
     */
    public void startLocationServiceUpdate() {

        if (isLocationUpdateOn)
        {
            return;
        }

        isLocationUpdateOn = true;
        startLocationUpdates();
    }


    /**
     * Clearing the flag first makes a pending settings check abandon its request, and it lets
     * motion start updates again.
     */
    public void stopLocationServiceUpdate() {

        isLocationUpdateOn = false;
        stopLocationUpdates();
    }


    /**
     * Method to get meters between two points
     *
     * @param centerPointLat  - Center point Latitude
     * @param centerPointLong - Center point Longitude
     * @param pointTwoLat     - Point Two Latitude
     * @param pointTwoLong    - Point Two Longitude
     */
    private double meterDistanceBetweenPoints(double centerPointLat, double centerPointLong, double pointTwoLat, double pointTwoLong) {

        // Converts degrees to radians: 57.29577951308232 is the number of degrees per radian.
        double latitude1ToRadian = centerPointLat / 57.29577951308232;
        double longitude1ToRadian = centerPointLong / 57.29577951308232;
        double latitude2ToRadian = pointTwoLat / 57.29577951308232;
        double longitude2ToRadian = pointTwoLong / 57.29577951308232;

        // Uses the spherical law of cosines: the central angle between the points times 6366000
        // gives metres. Identical points give acos(1) = 0, but rounding can push the argument just
        // above 1 and give NaN.
        return 6366000 * Math.acos(Math.cos(latitude1ToRadian) * Math.cos(longitude1ToRadian) * Math.cos(latitude2ToRadian) * Math.cos(longitude2ToRadian) +
                Math.cos(latitude1ToRadian) * Math.sin(longitude1ToRadian) * Math.cos(latitude2ToRadian) * Math.sin(longitude2ToRadian) +
                Math.sin(latitude1ToRadian) * Math.sin(latitude2ToRadian));
    }
}
