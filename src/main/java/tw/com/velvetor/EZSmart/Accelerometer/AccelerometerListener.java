package tw.com.velvetor.EZSmart.Accelerometer;

/**
 * Receives accelerometer readings from AccelerometerManager, in m/s² per axis.
 */
public interface AccelerometerListener {

    /**
     * The raw reading, gravity included.
     */
    void onAccelerationChanged(float x, float y, float z);

    /**
     * The reading with gravity removed.
     */
    void onLinearAcclerationChanged(float x, float y, float z);
}
