/*
 * Runs CNV2 under Robolectric with a shadow back camera, an accelerometer and inline AsyncTasks,
 * then streams synthetic frames and motion events to check three paths. A pulsing fingertip is
 * recorded, saved and returned as RESULT_OK; a lifted finger or a shake starts the recording over;
 * and a steady fingertip with no pulse is labelled and recorded anyway. feed drives every test and
 * asserts that its stop condition was met.
 */
package sdk.carenow.veltezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"sdk.carenow.veltezo", "app.veltezo.core"})
public class CNV2Test {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private CNV2 activity;

    @Before
    public void startAsVitalSignsProcessDoes() {
        // Registers the back camera that onResume opens.
        Start.giveCamera();
        // No gyroscope is added, so SensorHub's gyroscope row stays zero in every stored frame.
        shadowOf(sensorManager).addSensor(accelerometer);
        // SaveTask then runs on the calling thread, so saving and finish happen inside feed's
        // loop.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This is the flag VitalSignsProcess sets when it starts this screen.
        Intent intent = new Intent(context, CNV2.class).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        activity = Robolectric.buildActivity(CNV2.class, intent).setup().get();
    }

    /** Streams frames (a fingertip pulsing at pulse per minute, or none) and the accelerometer until done. */
    private void feed(boolean finger, int pulse, float acceleration, BooleanSupplier done) {
        // At most 1800 frames, 60 s at 33 ms each. The loop ends as soon as done holds, and the
        // assertion after it fails the test if done never held.
        for (int i = 0; i < 30 * 60 && !done.getAsBoolean(); i++) {
            // The motion event goes first, so SensorHub already holds it when this frame's step
            // runs.
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, acceleration}).build());
            // Read fresh on every step, because onResume opens a new camera.
            Camera camera = activity.camera;
            byte[] frame = Start.fingertip(camera, pulse, SystemClock.uptimeMillis());
            // An all-zero frame of the same size has level 0, below 100, which counts as a lifted
            // finger.
            shadowOf(camera).invokePreviewCallback(finger ? frame : new byte[frame.length]);
            // Idling the main looper runs the posted MeasurementTask steps and moves the uptime
            // clock on by 33 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean recording() {
        return activity.lastState == CNV2.MeasurementState.RECORDING;
    }

    @Test
    public void pulsingFingertipIsRecordedSavedAndReturnedOk() {
        feed(true, 72, 9.8f, activity::isFinishing);

        assertEquals(CNV2.MeasurementState.FINISHED, activity.measurementState);
        SharedPreferences prefs = context.getSharedPreferences("CNV", Context.MODE_PRIVATE);
        assertEquals(activity.measurement.startTime, prefs.getLong("measurement_start", -1));
        String[] frames = prefs.getString("frames", "").split("\n");
        // At least 900 lines, which is 30 s of frames at 30 a second.
        assertTrue(frames.length >= 30 * 30);
        // Only the accelerometer sends events, so the gyroscope row is all zero.
        assertTrue(frames[0], frames[0].matches("CAMERA,\\d+,\\[\\[0\\.0, 0\\.0, 0\\.0\\], \\[0\\.0, 0\\.0, 9\\.8\\]\\]"));
        assertEquals("[]", prefs.getString("pulse_labels", null));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void liftedFingerOrShakeWhileRecordingStartsOver() {
        feed(true, 72, 9.8f, this::recording);
        feed(false, 72, 9.8f, () -> activity.lastState == CNV2.MeasurementState.FINDING_FINGER);
        feed(true, 72, 9.8f, this::recording);
        assertEquals(2, activity.attemptCount);

        // 20, against the resting 9.8, is what sets movementDetected.
        feed(true, 72, 20f, () -> activity.movementDetected);
        assertEquals(CNV2.MeasurementState.FINDING_FINGER, activity.measurementState);
        // Held while the finger stays, until it is lifted and put back
        long held = SystemClock.uptimeMillis() + 2000;
        feed(true, 72, 9.8f, () -> SystemClock.uptimeMillis() > held);
        assertEquals(CNV2.MeasurementState.FINDING_FINGER, activity.measurementState);
        // The preview callback clears movementDetected when the finger is lifted, which ends the
        // hold.
        feed(false, 72, 9.8f, () -> !activity.movementDetected);
        feed(true, 72, 9.8f, this::recording);
        assertEquals(3, activity.attemptCount);
    }

    @Test
    public void noPulseFor10SecondsIsLabelledAndRecordedAnyway() {
        // Pulse 0 makes every fingertip frame identical, so no beat is ever found.
        feed(true, 0, 9.8f, () -> activity.pulseLabels.contains("pulse_not_found"));
        assertTrue(SystemClock.uptimeMillis() - activity.pulseSearchStart > 10000);
        feed(true, 0, 9.8f, this::recording);
    }
}
