/*
 * Turns accelerometer and magnetometer readings into a compass heading, then rotates an image and
 * sets a degree label to match. The constructor looks up both default sensors, and startListening
 * registers this object for both at game rate. Each onSensorChanged smooths the new reading into
 * gravity or geomagnetic, builds a rotation matrix from the two, and on success stores a heading
 * in the 0 to 360 range and calls updateRotation. compassImage and degreeText are public and are
 * used directly by updateRotation, so they must be assigned before the first successful sensor
 * event.
 */
package com.wr.compassvault;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public class AdController implements SensorEventListener {

    /**
     * The sensor manager.
     */
    private SensorManager sensorManager;

    /**
     * The accelerometer.
     */
    private Sensor accelerometer;

    /**
     * The magnetometer.
     */
    private Sensor magnetometer;

    /**
     * The gravity.
     */
    private float[] gravity = new float[3];

    /**
     * The geomagnetic.
     */
    private float[] geomagnetic = new float[3];

    /**
     * The azimuth.
     */
    private float azimuth = 0f;

    /**
     * The current azimuth.
     */
    private float currentAzimuth = 0f;

    // compass arrow to rotate
    public ImageView compassImage = null;

    /**
     * The azimuth text.
     */
    public TextView degreeText = null;

    /**
     * Instantiates a new ad controller.
     *
     */
    public AdController(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.magnetometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    private void updateRotation() {
        // The angles are negated so the image turns against the device heading, pivoting on its
        // own centre. currentAzimuth is then advanced so the next animation starts where this one
        // ends.
        Animation ra = new RotateAnimation(-currentAzimuth, -azimuth, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        currentAzimuth = this.azimuth;

        // Truncates rather than rounds, e.g. a heading of 359.8 prints as "359°".
        String[] bearings = String.valueOf(this.azimuth).split("\\.");
        String bearing = bearings[0] +"\u00B0";
        this.degreeText.setText(bearing);

        ra.setDuration(500);
        ra.setRepeatCount(0);
        // Fill-after keeps the image at the end angle once the 500 ms animation finishes.
        ra.setFillAfter(true);

        this.compassImage.startAnimation(ra);
    }


    /**
     * Starts listening accelerometer and magnetometer.
     */
    public void startListening() {
        this.sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        this.sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Stops listening accelerometer and magnetometer.
     */
    public void stopListening() {
        this.sensorManager.unregisterListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Low-pass filter: each step keeps 97% of the old value and adds 3% of the new one.
        // Because the arrays start at zero, a constant reading of 10 yields 0.3 on the first event
        // and only approaches 10 over many events.
        final float alpha = 0.97f;
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
                gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
                gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic[0] = alpha * geomagnetic[0] + (1 - alpha) * event.values[0];
                geomagnetic[1] = alpha * geomagnetic[1] + (1 - alpha) * event.values[1];
                geomagnetic[2] = alpha * geomagnetic[2] + (1 - alpha) * event.values[2];
            }

            float R[] = new float[9];
            float I[] = new float[9];
            // getRotationMatrix returns false when the two vectors cannot yield a matrix, such as
            // while either smoothed vector is still near zero. In that case the heading and the
            // display stay unchanged.
            boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                azimuth = (float) Math.toDegrees(orientation[0]); // orientation
                // orientation[0] is in radians from -π to π, so degrees run from -180 to 180.
                // Adding 360 and taking the remainder maps this to 0 to 360, e.g. -90 becomes 270.
                azimuth = (azimuth + 360) % 360;

                updateRotation();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not used
    }
}
