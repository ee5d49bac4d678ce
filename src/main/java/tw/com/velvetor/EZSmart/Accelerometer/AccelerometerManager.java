package tw.com.velvetor.EZSmart.Accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Passes accelerometer readings to one AccelerometerListener. isSupported must be called first:
 * it keeps the SensorManager and sensor that startListening registers with, since startListening
 * is given no Context.
 */
public class AccelerometerManager {
    private static final String logTitle = "AccelerometerManager";

    // Weight of the previous gravity estimate in the low-pass filter
    private static final float GRAVITY_ALPHA = 0.8f;

    private static SensorManager mSensorManager;
    private static Sensor mSensor;
    private static AccelerometerListener mListener;
    private static boolean mIsListening = false;
    private static final float[] mGravity = new float[3];

    /**
     * Each reading goes to the listener as it is, then with gravity removed. Gravity is a
     * low-pass filtered copy of the readings, so the first readings after start still carry part
     * of it.
     */
    private static final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            mGravity[0] = GRAVITY_ALPHA * mGravity[0] + (1 - GRAVITY_ALPHA) * x;
            mGravity[1] = GRAVITY_ALPHA * mGravity[1] + (1 - GRAVITY_ALPHA) * y;
            mGravity[2] = GRAVITY_ALPHA * mGravity[2] + (1 - GRAVITY_ALPHA) * z;

            mListener.onAccelerationChanged(x, y, z);
            mListener.onLinearAcclerationChanged(x - mGravity[0], y - mGravity[1], z - mGravity[2]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Returns true when the device has an accelerometer, and keeps it for startListening.
     */
    public static boolean isSupported(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        return mSensor != null;
    }

    public static boolean isListening() {
        return mIsListening;
    }

    /**
     * Registers for readings, replacing any earlier listener. Does nothing unless isSupported
     * found an accelerometer.
     */
    public static void startListening(AccelerometerListener accelerometerListener) {
        if (mSensor == null) {
            Log.e(logTitle, "startListening no accelerometer");
            return;
        }
        stopListening();
        mListener = accelerometerListener;
        mGravity[0] = 0;
        mGravity[1] = 0;
        mGravity[2] = 0;
        mIsListening = mSensorManager.registerListener(mSensorEventListener, mSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        Log.d(logTitle, "startListening isListening=" + mIsListening);
    }

    public static void stopListening() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
        mIsListening = false;
    }
}
