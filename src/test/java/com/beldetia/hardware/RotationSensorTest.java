package com.beldetia.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The rotation sensor. */
@RunWith(RobolectricTestRunner.class)
public class RotationSensorTest {
    @Test
    public void gameRotationVectorIsRemappedToTheSdksAxes() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gameRotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(gameRotation);
        float[] wxyz = new float[4];
        RotationSensor sensor = new RotationSensor(app, (timestamp, w, x, y, z, position, velocity, angularSpeed) -> {
            wxyz[0] = w;
            wxyz[1] = x;
            wxyz[2] = y;
            wxyz[3] = z;
        });
        sensor.startInternalSensor();
        sensor.startInternalSensor();
        assertTrue(shadowOf(sensors).getListeners().size() == 1);

        // No device rotation: the SDK's frame is the offset, 90 degrees about Y, seen through the
        // coordinate rotation of -90 degrees about Z, which is 90 degrees about -X.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gameRotation, new float[]{0, 0, 0, 1}).build());
        float half = (float) Math.sqrt(0.5);
        assertArrayEquals(new float[]{half, -half, 0, 0}, wxyz, 1e-6f);

        // 180 degrees about the device's Z axis: C^-1 * O * q * C is 180 degrees about Y + Z.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(gameRotation, new float[]{0, 0, 1, 0}).build());
        assertArrayEquals(new float[]{0, 0, half, half}, wxyz, 1e-6f);

        sensor.stopInternalSensor();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
