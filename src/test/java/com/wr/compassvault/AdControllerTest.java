/*
 * Checks that the compass controller turns accelerometer and magnetometer readings into a heading
 * written to its degree text, and that stopping removes its sensor listeners. Robolectric's shadow
 * SensorManager supplies the fake sensors, and the test sets the controller's view fields directly
 * before startListening.
 */
package com.wr.compassvault;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {

    @Test
    public void headingIsWrittenAsWholeDegrees() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sm = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(accel);
        shadowOf(sm).addSensor(magnet);

        AdController compass = new AdController(app);
        compass.compassImage = new ImageView(app);
        compass.degreeText = new TextView(app);
        // Listening starts only after both sensors are added to the shadow manager and both views
        // are set, since each reading updates degreeText.
        compass.startListening();
        // Flat, with north 18.43 degrees to the device's left: the heading is 341.57
        for (int i = 0; i < 200; i++) {
            compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accel)
                    .setValues(new float[]{0f, 0f, 9.81f}).build());
            compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnet)
                    .setValues(new float[]{10f, 30f, -40f}).build());
        }
        // A heading of 341.57 shows as 341, so the fraction is dropped, not rounded; rounding
        // would give 342.
        assertEquals("341\u00B0", compass.degreeText.getText().toString());
        compass.stopListening();
        // stopListening must unregister every listener it registered, leaving the shadow manager
        // with none.
        assertEquals(0, shadowOf(sm).getListeners().size());
    }
}
