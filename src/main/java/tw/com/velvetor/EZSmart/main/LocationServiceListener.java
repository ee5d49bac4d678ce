/*
 * Callback for each fix LocationService receives, before lock processing.
 */
package tw.com.velvetor.EZSmart.main;

import android.location.Location;

public interface LocationServiceListener {

    public void onLocationUpdate(Location loc);
}
