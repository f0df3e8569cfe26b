/*
 * In onResume the activity opens the back camera with the torch on. It turns every NV21 preview
 * frame into a red level and posts that level, with the uptime clock, to the main-thread handler
 * as a MeasurementTask, while SensorHub keeps the latest motion values. The preview callback only
 * moves fingerPulseState between FINGER_REMOVED and FINGER_FOUND and clears movementDetected;
 * processSample promotes a found finger to PULSE_FOUND. Camera, sensors and queued steps exist
 * only between onResume and onPause, so lockExposure and unlockExposure must run in that window.
 * SaveTask writes the frames and labels to the "CNV" preferences and ends the screen.
 */
package sdk.carenow.veltezo;

import app.veltezo.core.HeartRateCalculator;
import app.veltezo.core.MeasurementTask;
import app.veltezo.core.SensorHub;
import app.veltezo.core.data.model.Frame;
import app.veltezo.core.data.model.Measurement;
import app.veltezo.core.data.model.PulseSource;
import app.veltezo.core.processing.BeatDetector;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The recording screen that VitalSignsProcess hands on to. Each camera frame becomes one
 * MeasurementTask step; a finished recording is saved in "CNV" and returned as RESULT_OK.
 */
public class CNV2 extends AppCompatActivity {

    public enum MeasurementState {
        FINDING_FINGER, FINDING_PULSE, RECORDING, FINISHED, ON_HOLD
    }

    public enum FingerPulseState {
        FINGER_FOUND, FINGER_REMOVED, PULSE_FOUND, TIMER_ABOVE_FINDING_FINGER_TIME,
        TIMER_ABOVE_FINDING_PULSE_TIME, TIMER_ABOVE_SAMPLE_TIME
    }

    public SensorHub sensorHub;
    public MeasurementState measurementState = MeasurementState.FINDING_FINGER;
    public MeasurementState lastState = null;
    public FingerPulseState fingerPulseState = FingerPulseState.FINGER_REMOVED;
    public boolean movementDetected = false;
    public List<String> pulseLabels = new ArrayList<>();
    public ArrayList<Frame> frames = new ArrayList<>();
    public BeatDetector beatDetector = new BeatDetector();
    public long pulseSearchStart, pulseFoundTime, recordingStart;
    public Measurement measurement;
    public int attemptCount = 0;
    public int countdown;
    public TextView statusText;
    public Camera camera;
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_cnv2);

        // The values VitalSignsProcess stored to show here
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("CNV", Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.heartRate)).setText(prefs.getInt("heart_rate_cnv", 0) + " bpm");
        ((TextView) findViewById(R.id.spo2)).setText(prefs.getInt("spo2", 0) + "%");
        statusText = findViewById(R.id.status);
        // Created once here but registered only in onResume, so no events arrive while the screen
        // is paused.
        sensorHub = new SensorHub(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        sensorHub.start();
        // Opened again on every resume because onPause releases it.
        camera = Camera.open();
        Camera.Parameters param = camera.getParameters();
        // The torch lights the fingertip from behind, so the red level of the frame follows the
        // blood in it.
        param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        // NV21 is the layout HeartRateCalculator.calculate indexes into.
        param.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(param);
        try {
            // The preview needs a target even though nothing shows it.
            camera.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Set before startPreview so the first frame reaches the callback.
        camera.setPreviewCallback(previewCallback);
        camera.startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        sensorHub.stop();
        // Drops MeasurementTask steps still queued, so none runs after camera is set to null
        // below.
        handler.removeCallbacksAndMessages(null);
        // Clearing the callback first stops new frames from posting steps while the preview stops.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] frame, Camera cam) {
            // The size is read from the camera for each frame, so calculate indexes the buffer as
            // the camera filled it.
            Camera.Size size = cam.getParameters().getPreviewSize();
            // Type 1 asks for the red channel.
            double level = HeartRateCalculator.calculate(frame, size.height, size.width, 1);
            // Below VitalSignsProcess's lowest signal band there is no finger on the lens; lifting
            // it also ends a hold for movement.
            if (level < 100) {
                fingerPulseState = FingerPulseState.FINGER_REMOVED;
                movementDetected = false;
            } else if (fingerPulseState == FingerPulseState.FINGER_REMOVED) {
                fingerPulseState = FingerPulseState.FINGER_FOUND;
            }
            // Each step carries its level as a one-element array, together with the uptime at
            // which the frame arrived.
            handler.post(new MeasurementTask(CNV2.this, PulseSource.CAMERA, new double[]{level}, SystemClock.uptimeMillis()));
        }
    };

    /** Feeds the beat detector; three beats while finding the pulse count as a found pulse. */
    public void processSample(double[] samples) {
        // The beat time is taken here, when the step runs on the main thread, not when the frame
        // arrived.
        beatDetector.addValue(samples[0], SystemClock.uptimeMillis());
        // Both states must match, so beats never promote a removed finger or any state other than
        // FINDING_PULSE.
        if (measurementState == MeasurementState.FINDING_PULSE && fingerPulseState == FingerPulseState.FINGER_FOUND
                && beatDetector.beatCount >= 3) {
            fingerPulseState = FingerPulseState.PULSE_FOUND;
        }
    }

    public void lockExposure() {
        // Read-modify-write of the current parameters; camera must be open, which holds between
        // onResume and onPause.
        Camera.Parameters param = camera.getParameters();
        param.setAutoExposureLock(true);
        camera.setParameters(param);
    }

    public void unlockExposure() {
        Camera.Parameters param = camera.getParameters();
        param.setAutoExposureLock(false);
        camera.setParameters(param);
    }

    /** Stores the measurement beside VitalSignsProcess's values, then returns RESULT_OK. */
    public class SaveTask extends AsyncTask<String, Void, Void> {

        /**
         * The measurement and frame list are fixed when the task is built; pulseLabels is read
         * from the activity when the task runs.
         */
        public final Measurement measurement;
        public final ArrayList<Frame> frames;

        public SaveTask(Measurement measurement, ArrayList<Frame> frames) {
            this.measurement = measurement;
            this.frames = frames;
        }

        @Override
        protected Void doInBackground(String... params) {
            // One line a frame: source, ms since recording began, gyroscope and accelerometer values
            StringBuilder text = new StringBuilder();
            // A frame with no gyroscope and the accelerometer at rest gives a line like
            // CAMERA,1234,[[0.0, 0.0, 0.0], [0.0, 0.0, 9.8]].
            for (Frame frame : frames) {
                text.append(frame.source).append(',').append(frame.timeOffset).append(',')
                        .append(Arrays.deepToString(frame.sensorValues)).append('\n');
            }
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("CNV", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("measurement_start", measurement.startTime);
            editor.putString("frames", text.toString());
            // The list's toString form, so having no labels stores "[]".
            editor.putString("pulse_labels", pulseLabels.toString());
            // commit writes before it returns, so the values are stored by the time onPostExecute
            // ends the screen.
            editor.commit();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the save; the result is set before finish so that it
            // goes out when the screen closes.
            setResult(RESULT_OK);
            finish();
        }
    }
}
