/*
 * A Robolectric test that plays a device and its calling app to walk both screens from end to end.
 * run starts VitalSignsProcess and streams fingertip frames until it finishes. It then builds CNV2
 * from the intent VitalSignsProcess started and streams again with accelerometer events. Finally
 * it prints each screen's texts, the "CNV" preferences and the result code. fingertip, giveCamera,
 * showSurface and stream are shared with CNV2Test and VitalSignsProcessTest.
 */
package sdk.carenow.veltezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * The start: Robolectric hosts the app and this class plays the device (a back camera with a
 * fingertip over the torch, the clip, an accelerometer and a gyroscope) and the calling app.
 * Run: mvn -q test -Dtest=Start -Dpulse=72 (the fingertip's pulse per minute, 72 if not given).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"sdk.carenow.veltezo", "app.veltezo.core"})
public class Start {

    /** One NV21 frame of a lit fingertip, its brightness and redness pulsing with the blood. */
    public static byte[] fingertip(Camera camera, double pulsePerMinute, long timeMs) {
        // The size comes from the camera's current parameters, so the frame has the length the
        // screen's calculate call indexes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The wave has pulsePerMinute / 60 cycles a second, so 72 gives 1.2.
        double wave = Math.sin(2 * Math.PI * pulsePerMinute / 60 * timeMs / 1000);
        int frameSize = size.width * size.height;
        // NV21 holds width × height luma bytes, then half as many interleaved V,U bytes.
        byte[] frame = new byte[frameSize * 3 / 2];
        // Luma is 120 ± 8 and the same for every pixel, so the mean level of the frame equals that
        // of any one pixel.
        Arrays.fill(frame, 0, frameSize, (byte) Math.round(120 + 8 * wave));
        for (int i = frameSize; i < frame.length; i += 2) {
            // V of 188 ± 6 is above 127, so the cast gives a negative byte; calculate masks it
            // with 0xff and reads it back as 182..194.
            frame[i] = (byte) Math.round(188 + 6 * wave);
            // Red depends only on luma and V, so this fixed U changes blue alone, and red pulses
            // around 216, well above 100.
            frame[i + 1] = (byte) 108;
        }
        return frame;
    }

    /** Adds the device's back camera, with its preview sizes listed largest first. */
    public static void giveCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Opened only to set parameters, then released so the screen under test can open it.
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        // Starts the shadow's list of supported sizes before the two sizes are added.
        shadowOf(params).initSupportedPreviewSizes();
        shadowOf(params).addSupportedPreviewSize(640, 480);
        shadowOf(params).addSupportedPreviewSize(320, 240);
        camera.release();
    }

    /** Shows the SurfaceView, as a laid-out screen does, so that its callbacks fire. */
    public static void showSurface(VitalSignsProcess activity) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.previewView).getFakeSurfaceHolder();
        // Each registered callback gets surfaceCreated first, then the size change below.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Reports the surface as 320 × 240 in RGBA_8888.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 240);
    }

    @Test
    public void run() {
        // Reads the system property pulse, set with -Dpulse, or uses 72.
        int pulse = Integer.getInteger("pulse", 72);
        Context context = RuntimeEnvironment.getApplication();
        giveCamera();
        // Gives the clip resource a 1000 ms duration and no preparation delay, so the screen's
        // MediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://sdk.carenow.veltezo/" + R.raw.music),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        // Both motion sensors exist here, but only the accelerometer sends events, so the
        // gyroscope rows stay zero.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        // AsyncTasks run at once on the calling thread, so saving finishes within stream.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        ActivityController<VitalSignsProcess> measuring = Robolectric.buildActivity(VitalSignsProcess.class).setup();
        VitalSignsProcess vitals = measuring.get();
        showSurface(vitals);
        // One start time for both screens keeps the wave's phase continuous when the recording
        // screen takes over.
        long start = SystemClock.uptimeMillis();
        stream(vitals, pulse, start, () -> { });
        System.out.println("Measuring screen: " + vitals.progressMessage.getText() + "; SpO2 "
                + vitals.spo2Text.getText() + "; " + vitals.percentageText.getText());

        // The intent VitalSignsProcess started for the recording screen; its flags show whether
        // the result is forwarded.
        Intent next = shadowOf(vitals).getNextStartedActivity();
        System.out.println("Started " + next.getComponent().getShortClassName() + ", forwarding the result: "
                + ((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0));
        // The measuring screen is taken down before the recording screen is built, as when one
        // screen replaces another.
        measuring.pause().stop().destroy();
        CNV2 recording = Robolectric.buildActivity(CNV2.class, next).setup().get();
        System.out.println("Recording screen: " + ((TextView) recording.findViewById(R.id.heartRate)).getText()
                + ", SpO2 " + ((TextView) recording.findViewById(R.id.spo2)).getText());
        // An accelerometer reading at rest goes before each recording frame.
        stream(recording, pulse, start, () -> shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0.1f, 0.2f, 9.8f}).build()));
        System.out.println("Recording screen status: " + recording.statusText.getText() + "; attempts "
                + recording.attemptCount + "; state " + recording.measurementState);

        // A TreeMap prints the stored keys in sorted order.
        Map<String, ?> stored = new TreeMap<>(context.getSharedPreferences("CNV", Context.MODE_PRIVATE).getAll());
        for (Map.Entry<String, ?> entry : stored.entrySet()) {
            String value = String.valueOf(entry.getValue());
            String[] lines = value.split("\n");
            // Multi-line values, such as the frame list, print their line count and first line;
            // single-line values longer than 200 characters are cut.
            System.out.println("CNV " + entry.getKey() + " = " + (lines.length > 1
                    ? lines.length + " lines, first: " + lines[0] : value.length() > 200 ? value.substring(0, 200) + "..." : value));
        }
        int result = shadowOf(recording).getResultCode();
        System.out.println("Result: " + (result == Activity.RESULT_OK ? "RESULT_OK" : String.valueOf(result)));
    }

    /** Streams 30 frames a second of the app's clock to the screen's camera until it finishes. */
    public static void stream(Activity activity, int pulse, long start, Runnable eachFrame) {
        // Stops when the screen finishes or after 3600 frames, which is 120 s.
        for (int i = 0; !activity.isFinishing() && i < 30 * 120; i++) {
            // CNV2 holds its camera in an instance field, VitalSignsProcess in a static field.
            Camera camera = activity instanceof CNV2 ? ((CNV2) activity).camera : VitalSignsProcess.camera;
            eachFrame.run();
            // Time since start, so the wave continues across both screens.
            shadowOf(camera).invokePreviewCallback(fingertip(camera, pulse, SystemClock.uptimeMillis() - start));
            // Integer division spreads 1000 ms over 30 frames: steps of 33, 33 and 34 ms repeat,
            // so every 30 frames take exactly 1000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 * (i + 1) / 30 - 1000 * i / 30));
        }
    }
}
