/*
 * Stands in for Google Play services' location host under Robolectric, where Play services is
 * absent and every location Task would fail. The clients it hands out pass the app's calls on to
 * android.location.LocationManager, so tests drive fixes with ShadowLocationManager.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Shadow of LocationServices whose clients are proxies handling only the calls LocationService
 * makes; any other client method throws UnsupportedOperationException.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class},
                new FusedHandler(locationManager(context)));
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Context context) {
        return (SettingsClient) Proxy.newProxyInstance(
                SettingsClient.class.getClassLoader(),
                new Class<?>[]{SettingsClient.class},
                new SettingsHandler(context.getApplicationContext()));
    }

    private static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True when the method has this name and exactly these parameter types.
     */
    private static boolean is(Method method, String name, Class<?>... types) {
        return method.getName().equals(name) && Arrays.equals(method.getParameterTypes(), types);
    }

    /**
     * Answers equals, hashCode and toString for a proxy; returns null for any other method.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args, String label) {
        if (is(method, "equals", Object.class)) {
            return proxy == args[0];
        }
        if (is(method, "hashCode")) {
            return System.identityHashCode(proxy);
        }
        if (is(method, "toString")) {
            return label + "@" + Integer.toHexString(System.identityHashCode(proxy));
        }
        return null;
    }

    /**
     * Fused client: each callback gets one GPS listener, delivering every fix as a LocationResult
     * on the looper the app named.
     */
    private static class FusedHandler implements InvocationHandler {

        private final LocationManager mLocationManager;
        private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

        FusedHandler(LocationManager locationManager) {
            mLocationManager = locationManager;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            Object answer = objectMethod(proxy, method, args, "FusedLocationProviderClient");
            if (answer != null) {
                return answer;
            }
            // The LocationRequest in args[0] is ignored, and updates come from the GPS provider
            // alone with no minimum time or distance. The real fused client applies the request's
            // interval and priority.
            if (is(method, "requestLocationUpdates",
                    LocationRequest.class, LocationCallback.class, Looper.class)) {
                requestUpdates((LocationCallback) args[1], (Looper) args[2]);
                return Tasks.forResult(null);
            }
            if (is(method, "removeLocationUpdates", LocationCallback.class)) {
                removeUpdates((LocationCallback) args[0]);
                return Tasks.forResult(null);
            }
            throw new UnsupportedOperationException(method.toString());
        }

        /**
         * A second request with the same callback replaces the first, as the real client does.
         */
        private void requestUpdates(final LocationCallback callback, Looper looper) {
            removeUpdates(callback);
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(
                            LocationResult.create(Collections.singletonList(location)));
                }
            };
            mListeners.put(callback, listener);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener,
                    looper != null ? looper : Looper.getMainLooper());
        }

        private void removeUpdates(LocationCallback callback) {
            LocationListener listener = mListeners.remove(callback);
            if (listener != null) {
                mLocationManager.removeUpdates(listener);
            }
        }
    }

    /**
     * Settings client: satisfied while LocationManager's GPS or network provider is enabled,
     * otherwise a resolvable RESOLUTION_REQUIRED failure.
     */
    private static class SettingsHandler implements InvocationHandler {

        private final Context mContext;

        SettingsHandler(Context context) {
            mContext = context;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            Object answer = objectMethod(proxy, method, args, "SettingsClient");
            if (answer != null) {
                return answer;
            }
            // The LocationSettingsRequest is ignored, and the answer depends only on whether GPS
            // or network is enabled. The real client checks the settings that the request asks
            // for.
            if (is(method, "checkLocationSettings", LocationSettingsRequest.class)) {
                return checkSettings();
            }
            throw new UnsupportedOperationException(method.toString());
        }

        private Object checkSettings() {
            LocationManager locationManager = locationManager(mContext);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gps || network) {
                LocationSettingsStates states =
                        new LocationSettingsStates(gps, network, false, true, true, false);
                return Tasks.forResult(new LocationSettingsResponse(
                        new LocationSettingsResult(Status.RESULT_SUCCESS, states)));
            }
            PendingIntent resolution = PendingIntent.getActivity(mContext, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    PendingIntent.FLAG_IMMUTABLE);
            return Tasks.forException(new ResolvableApiException(new Status(
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                    "Location settings are not satisfied: GPS and network providers are off",
                    resolution)));
        }
    }
}
