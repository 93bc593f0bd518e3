package com.beldetia.hardware;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import org.joml.Quaternionf;

/**
 * File       : RotationSensor.java
 * Description: This file should define a rotation sensor, which provides rotation quaternion and timestamp to {@link com.beldetia.hardware.RotationSensor.RotationSensorListener}.
 */
public class RotationSensor {
    /** sqrt(1/2) constant value */
    private static final float SQRT_OF_HALF = (float) Math.sqrt(0.5);

    /** Constant value, rotation of -90 degrees about the Z axis. */
    private static final Quaternionf COORDINATE_QUATERNION = new Quaternionf(0, 0, -SQRT_OF_HALF, SQRT_OF_HALF);
    /** Constant value, rotation of 90 degrees about the Y axis. */
    private static final Quaternionf OFFSET_QUATERNION = new Quaternionf(0, SQRT_OF_HALF, 0, SQRT_OF_HALF);
    /** Inverse of the coordinate rotation combined with the offset rotation. */
    private static final Quaternionf CONSTANT_EXPRESSION = new Quaternionf().set(COORDINATE_QUATERNION).invert().mul(OFFSET_QUATERNION);

    /**
     * Rotation sensor listener interface.
     *
     * Sensors can give you raw data when the hardware has new data available.
     * This kind of event is delivered when sensors change.
     */
    public interface RotationSensorListener {
        /**
         * RotationSensor raw data event object.
         *
         * @param timestamp     Uptime since boot(ms)
         * @param quaternionW   Quaternion's W component
         * @param quaternionX   Quaternion's X component
         * @param quaternionY   Quaternion's Y component
         * @param quaternionZ   Quaternion's Z component
         * @param position      Reserved for position.
         * @param velocity      Reserved for velocity.
         * @param angularSpeed  Reserved for angularSpeed.
         */
        void onRotationSensor(long timestamp,
                              float quaternionW, float quaternionX, float quaternionY, float quaternionZ,
                              float position, float velocity, float angularSpeed);
    }

    /** Application Context */
    private final Context mApplicationContext;

    /** Rotation sensor listener object */
    private final RotationSensorListener mListener;

    /** Internal rotation sensor listener object */
    private InternalSensorListener mInternalSensorListener;

    /** Is using internal rotation sensor object flag */
    private boolean mUsingInternalSensor = true;

    /**
     * Constructor.
     * @param context
     * @param listener
     */
    public RotationSensor(Context context, RotationSensorListener listener) {
        // Only the application context is kept, so this object does not hold on to a shorter-lived
        // caller context such as an Activity.
        mListener = listener;
        mApplicationContext = context.getApplicationContext();
    }

    /**
     * Resume and pause only start or stop the listener while mUsingInternalSensor is set; repeated
     * calls are harmless because start and stop check the listener first.
     */
    void onResume() {
        if (mUsingInternalSensor) {
            startInternalSensor();
        }
    }

    void onPause() {
        if (mUsingInternalSensor) {
            stopInternalSensor();
        }
    }

    /**
     * Stops regardless of mUsingInternalSensor; stopInternalSensor does nothing when no listener
     * is registered.
     */
    void onDestroy() {
        stopInternalSensor();
    }

    void onInternalRotationSensor(long timestamp, float quaternionW, float quaternionX, float quaternionY, float quaternionZ, float position, float velocity, float angularSpeed) {
        mListener.onRotationSensor(timestamp, quaternionW, quaternionX, quaternionY, quaternionZ,
                position, velocity, angularSpeed);
    }

    /**
     * Starts the internal (SDK) sensor.
     */
    public void startInternalSensor() {
        // The null check keeps repeated starts from registering a second listener with the
        // SensorManager.
        if(mInternalSensorListener==null) {
            final SensorManager sensorManager = (SensorManager) mApplicationContext.getSystemService(Context.SENSOR_SERVICE);
            Sensor rotationVectorSensor = sensorManager.getDefaultSensor(
                    Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (rotationVectorSensor == null) {
                Log.e("RotationSensor", "This phone does not have a rotation sensor - it cannot run GearVRF applications");
            }
            mInternalSensorListener = new InternalSensorListener(this);
            sensorManager.registerListener(mInternalSensorListener, rotationVectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    /**
     * Stop the internal (SDK) sensor.
     */
    public void stopInternalSensor() {
        if (mInternalSensorListener != null) {
            final SensorManager sensorManager = (SensorManager) mApplicationContext
                    .getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(mInternalSensorListener);
            // Clearing the field lets a later startInternalSensor register a fresh listener.
            mInternalSensorListener = null;
        }
    }

    void onRotationSensorChanged(int normalCount) {

    }

    /**
     * Our own sensor listener for using the device rotation sensor.
     */
    public class InternalSensorListener implements SensorEventListener {
        private RotationSensor mSensor;
        /**
         * One quaternion is reused for every event to avoid an allocation per sample; its
         * components are handed out by value before the next event overwrites it.
         */
        private final Quaternionf mQuaternion;

        public InternalSensorListener(RotationSensor sensor) {
            mQuaternion = new Quaternionf();
            mSensor = sensor;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            float w;
            // Before API 18 the scalar component values[3] is not guaranteed, so w is rebuilt from
            // the vector part, assuming a unit quaternion.
            if (Build.VERSION.SDK_INT < 18) {
                w = getQuaternionW(event.values[0], event.values[1], event.values[2]);
            }
            else {
                w = event.values[3];
            }
            mQuaternion.set(x, y, z, w);
            // JOML mul(q, dest) computes this * q, so this stores CONSTANT_EXPRESSION * q; the
            // order matters because quaternion products do not commute.
            CONSTANT_EXPRESSION.mul(mQuaternion, mQuaternion);
            // Right-multiplying by the coordinate rotation completes C^-1 * O * q * C, which
            // expresses the device rotation in the remapped axes.
            mQuaternion.mul(COORDINATE_QUATERNION);
            // The timestamp is uptimeMillis at delivery, in milliseconds, not event.timestamp;
            // position, velocity and angular speed are always passed as 0.
            mSensor.onInternalRotationSensor(SystemClock.uptimeMillis(),
                    mQuaternion.w, mQuaternion.x, mQuaternion.y, mQuaternion.z, 0, 0, 0);
        }

        private float getQuaternionW(float x, float y, float z) {
            // cos(asin(r)) equals sqrt(1 - r*r) and is never negative; for example r = 0.6 gives w
            // = 0.8.
            return (float) Math.cos(Math.asin(Math.sqrt(x * x + y * y + z * z)));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}
