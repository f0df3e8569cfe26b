/*
 * Measures heart rate and SpO2 from the camera: the back camera runs with the torch on, and NV21
 * preview frames arrive in a reused buffer. Each frame is converted to RGB, and its mean red, blue
 * and hue levels are stored in the SignalProcessor under its lock. A frame that gets past the
 * processing flag also feeds HeartRateCalculator, whose value drives the signal-strength bar and
 * the progress text. Every 30 analysed frames after five seconds, the hue series gives a heart
 * rate and the red and blue spread gives SpO2. After 15 seconds the results go to the "CNV"
 * preferences and CNV2 starts. onResume resets the sample state and onPause releases the camera,
 * so the two calls must alternate.
 */
package sdk.carenow.veltezo;

import app.veltezo.core.HeartRateCalculator;
import app.veltezo.core.SignalProcessor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class VitalSignsProcess extends AppCompatActivity {

    /**
     * Gates the analysis part of each frame: compareAndSet lets only one frame in at a time, and a
     * frame that finds it set keeps only the colour statistics. It is cleared in onResume and
     * after each analysis.
     */
    public static final AtomicBoolean processing = new AtomicBoolean(false);
    public static SurfaceHolder previewHolder = null;
    /**
     * Static and shared by the lifecycle methods: onPause sets it to null, and onResume opens a
     * camera again when it finds null.
     */
    public static Camera camera = null;
    public static PowerManager.WakeLock wakeLock = null;
    public ProgressBar progressBar;
    public TextView progressMessage;
    /**
     * Set in onResume; the elapsed seconds since this time decide the 5 s and 15 s thresholds in
     * the frame callback.
     */
    public static long startTime = 0;
    /**
     * Majority label of the four band counters, recomputed on every analysed frame.
     */
    public String signalQuality = "";
    public SurfaceView previewView = null;
    public ImageView heartImage, musicButton, spo2Image;
    public FrameLayout frameLayout;
    public MediaPlayer mediaPlayer;

    public TextView fingerAlertText, backButton, percentageText;
    public boolean musicPlaying = true;

    /**
     * Every HeartRateCalculator value since the activity was created; onResume does not clear it.
     */
    public List<Double> signalValues;

    public TextView spo2Text;

    /**
     * progressStep is frameCount / 30, frameCount counts analysed frames with a nonzero intensity,
     * and sampleCount counts all analysed frames.
     */
    public int progressStep = 0;
    public int frameCount = 0;
    public int sampleCount = 0;
    public int heartRate = 0, spo2 = 0;
    public SignalProcessor signalProcessor;

    /**
     * These counters are never reset, and each analysed frame rescans all of signalValues, so each
     * stored value adds to a counter once per analysed frame.
     */
    public int goodCount = 0;
    public int averageCount = 0;
    public int poorCount = 0;
    public int veryPoorCount = 0;

    /**
     * Single callback buffer, handed back to the camera after each frame so the next frame can be
     * written into it.
     */
    public byte[] previewBuffer;
    public static final SparseIntArray orientationMap = new SparseIntArray();

    /**
     * Uses the same hex colour for the bar tint and for a font tag rendered by Html.fromHtml;
     * Color.parseColor throws on a malformed colour, and every caller passes "#RRGGBB".
     */
    public static void showSignalStrength(VitalSignsProcess vitalSignsProcess, int progress, String color, String msg) {
        vitalSignsProcess.progressBar.setProgress(progress);
        vitalSignsProcess.progressBar.setProgressTintList(ColorStateList.valueOf(Color.parseColor(color)));
        String text = "<font color=" + color + ">" + msg + "</font>";
        vitalSignsProcess.progressMessage.setText(Html.fromHtml("Signal strenth is " + text));
    }

    static {
        orientationMap.append(0, 90);
        orientationMap.append(1, 0);
        orientationMap.append(2, 270);
        orientationMap.append(3, 180);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();


        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_vital_signs_process);

        previewView = findViewById(R.id.preview);

        FrameLayout mainLayout = findViewById(R.id.frame);
        mainLayout.setClipToOutline(true);

        // Same view as mainLayout; raising its Z keeps it drawn above views at the default
        // elevation.
        frameLayout = findViewById(R.id.frame);
        frameLayout.setZ(1);

        heartImage = findViewById(R.id.heartImg);

        heartImage.bringToFront();

        progressBar = findViewById(R.id.progressBar);
        progressMessage = findViewById(R.id.progressMsg);

        ImageView gifImageView = findViewById(R.id.gifView);
        Glide.with(this).load("file:///android_asset/rate.gif").into(gifImageView);

        previewHolder = previewView.getHolder();
        // surfaceCallback attaches the camera to the preview once the surface exists and starts
        // the preview when the surface changes.
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        spo2Text = findViewById(R.id.spo2);
        spo2Image = findViewById(R.id.spo2Img);

        Glide.with(this).load("file:///android_asset/spin.gif").into(spo2Image);

        percentageText = findViewById(R.id.percentageText);
        percentageText.setText("0% Completed");
        percentageText.setVisibility(View.INVISIBLE);

        fingerAlertText = findViewById(R.id.fingerRemovedAlert);
        fingerAlertText.setVisibility(View.INVISIBLE);

        // bind to the power manager
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // Acquired in onResume and released in onPause, so those two calls must stay paired.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vitals:DoNotDimScreen");

        signalValues = new ArrayList<>();

        int numCameras = Camera.getNumberOfCameras();
        // The loop stops at the first back-facing camera, or ends with index equal to numCameras
        // when there is none; in that case camera 0 opens.
        if (numCameras != 0) {
            int index;
            // Search for the back-facing camera
            for (index = 0; index < numCameras; index++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(index, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
            }
            // If camera back facing is not found then pick the default camera
            camera = index < numCameras ? Camera.open(index) : Camera.open(0);

        } else {
            camera = null;
        }

        // With no camera, getParameters throws a NullPointerException here, and the catch cancels
        // the activity before any buffer is allocated.
        try {

            Camera.Parameters param;
            param = camera.getParameters();

            // The range is given in thousandths of a frame per second; the rest of the code treats
            // 30 samples as one second.
            param.setPreviewFpsRange(30 * 1000, 30 * 1000);
            // Takes the last entry of the supported list; surfaceChanged may later pick another
            // size.
            Camera.Size size = param.getSupportedPreviewSizes().get(param.getSupportedPreviewSizes().size() - 1);

            param.setPreviewSize(size.width, size.height);
            param.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(param);
            // Registers a callback that receives the preview frames in the added buffers
            camera.setPreviewCallbackWithBuffer(previewCallback);
        } catch (Exception exception) {
            setResult(RESULT_CANCELED);

            finish();
            return;
        }

        // Sized as width × height × the bits per pixel of NV21 (12), e.g. 176 × 144 × 12 = 304128
        // bytes.
        previewBuffer = new byte[camera.getParameters().getPreviewSize().width * camera.getParameters().getPreviewSize().height * ImageFormat.getBitsPerPixel(ImageFormat.NV21)];

        // Sets the callback buffer used to get the frames from preview
        camera.addCallbackBuffer(previewBuffer);

        // The processor keeps the lock, pixel array, preview dimensions and per-frame lists that
        // the frame callback fills.
        signalProcessor = new SignalProcessor(camera);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Result code 2 lets the caller tell the back button apart from RESULT_CANCELED.
                setResult(2);
                finish();
            }
        });
        musicButton = findViewById(R.id.music);
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the switch-off path writes the "music" preference; switching on plays
                // without storing anything.
                if (musicPlaying) {
                    SharedPreferences sp = getApplicationContext().getSharedPreferences("CNV", Context.MODE_PRIVATE);
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putBoolean("music", false);
                    ed.commit();
                    musicButton.setImageResource(R.drawable.music_disable);
                    pauseMusic();

                } else {
                    musicButton.setImageResource(R.drawable.music);
                    playMusic();


                }
            }
        });

        try {
            Log.d("VelteZo", "Playing music");
            // Looping player; if creation fails, the exception is printed and startup carries on.
            mediaPlayer = MediaPlayer.create(this, R.raw.music);
            mediaPlayer.setLooping(true);

        } catch (Exception e) {
            e.printStackTrace();

        }
        SharedPreferences sp = getApplicationContext().getSharedPreferences("CNV", Context.MODE_PRIVATE);
        // The preference defaults to true, so music plays unless it was switched off before.
        musicPlaying = sp.getBoolean("music", true);
        if (musicPlaying) {

            playMusic();
        } else {
            musicButton.setImageResource(R.drawable.music_disable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the release in onPause.
        wakeLock.acquire();

        // onCreate opened and set up the camera for the first run; after a pause it opens again
        if (camera == null) {
            camera = Camera.open();
        }
        // Rotates the preview 90 degrees so it displays upright in portrait.
        camera.setDisplayOrientation(90);

        startTime = System.currentTimeMillis();
        // Clears the flag and the per-frame lists and sums, so the statistics and thresholds cover
        // only frames since this resume.
        processing.set(false);
        signalProcessor.redAverages.clear();
        signalProcessor.blueAverages.clear();
        signalProcessor.hueValues.clear();
        signalProcessor.blueSum = 0;
        signalProcessor.redSum = 0;
        sampleCount = 0;
        frameCount = 0;
        progressStep = 0;
        // progressStep was just set to 0, so this always shows "0% Completed".
        percentageText.setText((int) (progressStep * 3.3) + "% Completed");

        // Start music, unless it was switched off
        if (getApplicationContext().getSharedPreferences("CNV", Context.MODE_PRIVATE).getBoolean("music", true)) {
            playMusic();
        }

    }

    /**
     * Needs mediaPlayer to be non-null; pauseMusic always leaves a new player in place for this
     * call.
     */
    public void playMusic() {
        mediaPlayer.start();
        musicPlaying = true;
    }

    /**
     * Saves the position under "music_state" only when it is above 0. It then stops and releases
     * the player and creates a new one, because a released player cannot start again, so the next
     * playMusic plays from the beginning.
     */
    public void pauseMusic() {
        int position = mediaPlayer.getCurrentPosition();
        if (position > 0) {
            SharedPreferences sp = getApplicationContext().getSharedPreferences("CNV", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            ed.putInt("music_state", position);
            ed.commit();
        }
        mediaPlayer.stop();
        mediaPlayer.release();
        musicPlaying = false;
        mediaPlayer = MediaPlayer.create(this, R.raw.music);
        mediaPlayer.setLooping(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        wakeLock.release();
        // Removes the frame callback before stopping and releasing; setting camera to null makes
        // onResume open it again.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        pauseMusic();
    }


    /**
     * Each frame goes through two stages: colour statistics under the processor lock for every
     * frame, then signal analysis only when the processing flag is free.
     */
    public Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] frame, Camera cam) {

            // To confirm if the callback is receiving a non empty frame
            if (frame == null) {
                throw new NullPointerException();
            }
            // Read from the delivering camera and used for the HeartRateCalculator dimensions; the
            // RGB conversion uses the processor's own previewWidth and previewHeight instead.
            Camera.Size previewSize = cam.getParameters().getPreviewSize();

            if (previewSize == null) {
                throw new NullPointerException();
            }

            // Converts the NV21 frame to RGB and records the mean colour levels of the frame
            synchronized (signalProcessor.lock) {
                int frameWidth = signalProcessor.previewWidth;
                int frameHeight = signalProcessor.previewHeight;
                // NV21 stores frameSize luma bytes first, then interleaved V and U bytes at half
                // resolution in both directions.
                int frameSize = frameWidth * frameHeight;
                int pixelIndex = 0;
                for (int row = 0; row < frameHeight; row++) {
                    // Each chroma row serves two luma rows, so row >> 1 picks it; for width 176,
                    // rows 4 and 5 both start at frameSize + 352.
                    int uvIndex = (row >> 1) * frameWidth + frameSize;
                    int u = 0;
                    int v = 0;
                    for (int column = 0; column < frameWidth; column++, pixelIndex++) {
                        int y = (frame[pixelIndex] & 0xff) - 16;
                        if (y < 0) {
                            y = 0;
                        }
                        // A new V,U pair is read on even columns and reused on the following odd
                        // column, since each pair covers two pixels across.
                        if ((column & 1) == 0) {
                            v = (frame[uvIndex++] & 0xff) - 128;
                            u = (frame[uvIndex++] & 0xff) - 128;
                        }
                        // Channels are fixed-point with 10 fractional bits, clamped below to
                        // 0..262143 (18 bits), so bits 10 to 17 hold the 8-bit value.
                        int y1192 = y * 1192;
                        int red = y1192 + 1634 * v;
                        int green = y1192 - 833 * v - 400 * u;
                        int blue = y1192 + 2066 * u;
                        if (red < 0) {
                            red = 0;
                        } else if (red >= 262143) {
                            red = 262143;
                        }
                        if (green < 0) {
                            green = 0;
                        } else if (green >= 262143) {
                            green = 262143;
                        }
                        if (blue < 0) {
                            blue = 0;
                        } else if (blue >= 262143) {
                            blue = 262143;
                        }
                        // The shifts move bits 10 to 17 of each channel into 0xRRGGBB; e.g. red
                        // 262143 gives red << 6 = 0xFFFFC0, masked to 0xFF0000.
                        signalProcessor.pixels[pixelIndex] = green >> 2 & 0xff00 | red << 6 & 0xff0000 | blue >> 10 & 0xff;
                    }
                }
                float redTotal = 0;
                float greenTotal = 0;
                float blueTotal = 0;
                int[] pixels = signalProcessor.pixels;
                for (int index = 0; index < pixels.length; index++) {
                    redTotal += (pixels[index] & 0xff0000) >> 16;
                    greenTotal += (pixels[index] & 0xff00) >> 8;
                    blueTotal += pixels[index] & 0xff;
                }
                // Dividing by pixel count × 255 scales each mean to 0..1; every pixel at red 204
                // gives a redLevel of 0.8.
                float redLevel = redTotal / (pixels.length * 255);
                float greenLevel = greenTotal / (pixels.length * 255);
                float blueLevel = blueTotal / (pixels.length * 255);
                // The sums and the three lists grow by one entry per frame, analysed or not; the
                // SpO2 and export steps read them.
                signalProcessor.redSum += redLevel;
                signalProcessor.blueSum += blueLevel;
                signalProcessor.redAverages.add((double) redLevel);
                signalProcessor.blueAverages.add((double) blueLevel);
                float[] hsv = new float[3];
                signalProcessor.rgbToHsv(redLevel, greenLevel, blueLevel, hsv);
                signalProcessor.hueValues.add(hsv[0]);
            }

            // Returns the buffer so the camera can fill it again; the analysis below works on a
            // clone of the frame.
            camera.addCallbackBuffer(frame);

            if (!processing.compareAndSet(false, true)) {
                return;
            }

            // Seconds since onResume.
            double inputTime = (System.currentTimeMillis() - startTime) / 1000d;
            int width = previewSize.width;
            int height = previewSize.height;

            // Passes height before width, matching HeartRateCalculator's parameter order as used
            // here.
            double redIntensity = HeartRateCalculator.calculate(frame.clone(), height, width, 1);
            signalValues.add(redIntensity);

            // The bar is updated once per stored value in the bands, so it ends on the band of the
            // last value between 100 and 254; values outside that range change no counter.
            int size = signalValues.size();
            for (int i = 0; i < size; i++) {
                int val = signalValues.get(i).intValue();
                if (100 <= val && val < 170) {
                    veryPoorCount++;
                    showSignalStrength(VitalSignsProcess.this, 20, "#EE0000", "Very Poor");
                } else if (170 <= val && val < 190) {
                    poorCount++;
                    showSignalStrength(VitalSignsProcess.this, 45, "#FFA500", "Poor");
                } else if (190 <= val && val < 210) {
                    averageCount++;
                    showSignalStrength(VitalSignsProcess.this, 75, "#FFEB3B", "Average");
                } else {
                    if (210 <= val && val < 255) {
                        goodCount++;
                        showSignalStrength(VitalSignsProcess.this, 100, "#8edb50", "Good");
                    }
                }

            }
            // Comparisons are strict, so ties fall to the lower label; with all counters at 0 the
            // result is "Very_poor".
            if (goodCount > averageCount && goodCount > poorCount && goodCount > veryPoorCount) {
                signalQuality = "Good";
            } else if (averageCount > poorCount && averageCount > veryPoorCount) {
                signalQuality = "Average";
            } else if (poorCount > veryPoorCount) {
                signalQuality = "Poor";
            } else {
                signalQuality = "Very_poor";
            }

            // Getting the progress to show on percentagetext
            if (redIntensity != 0) {

                // Post-increment divides the old count: frameCount 60 gives step 2 and "6%
                // Completed". At 30 such frames a second, 15 s gives 45%.
                progressStep = frameCount++ / 30;
                int progress = progressStep * 3;
                percentageText.setText(progress + "% Completed");

            }


            // Cleared before the periodic work below, so the next frame can enter analysis.
            processing.set(false);
            sampleCount++;

            // Each period of 30 is 1 second
            if (sampleCount % 30 == 0) {
                // Runs at sampleCount 30, 60, ... once more than 5 s have passed. inputTime is
                // truncated before dividing: 180 samples at 6.4 s give 180 / 6 = 30 fps.
                if (sampleCount > 0 && inputTime > 5) {
                    int framesPerSecond = sampleCount / (int) inputTime;
                    int beatsPerMinute;
                    synchronized (signalProcessor.lock) {
                        // Copies the hue list into an array inside the lock so the filters see a
                        // fixed series.
                        int hueCount = signalProcessor.hueValues.size();
                        float[] hues = new float[hueCount];
                        for (int i = 0; i < hueCount; i++) {
                            hues[i] = signalProcessor.hueValues.get(i).floatValue();
                        }
                        float[] filtered = signalProcessor.medianFilter(signalProcessor.applyIirFilter(signalProcessor.classifySignal(hues)));
                        // The divisor is the pulse interval in frames, falling back to 1 when the
                        // filtered series is empty; with no peak found the rate is 0. Example: 30
                        // fps with a beat every 20 frames gives 30 × 60 / 20 = 90.
                        int pulseInterval = filtered.length > 0 ? signalProcessor.estimatePulseInterval(filtered) : 1;
                        beatsPerMinute = pulseInterval > 0 ? framesPerSecond * 60 / pulseInterval : 0;
                    }
                    heartRate = beatsPerMinute;

                    // Ratio of the red and blue variations over the collected samples
                    float sampleTotal = sampleCount;
                    // The means come from the running sums and the spread from the stored
                    // per-frame levels, divided by sampleCount - 1. The value is 100 - 5 × (σred/μred)
                    // / (σblue/μblue); a ratio of 2 gives 90.
                    double redMean = signalProcessor.redSum / sampleTotal;
                    double blueMean = signalProcessor.blueSum / sampleTotal;
                    double redVariance = 0;
                    double blueVariance = 0;
                    // Sums squared deviations over the first sampleCount - 1 stored levels; the
                    // lists get an entry on every frame, so they hold at least sampleCount
                    // entries.
                    for (int i = 0; i < sampleCount - 1; i++) {
                        Double blueValue = signalProcessor.blueAverages.get(i);
                        blueVariance += (blueValue - blueMean) * (blueValue - blueMean);
                        Double redValue = signalProcessor.redAverages.get(i);
                        redVariance += (redValue - redMean) * (redValue - redMean);
                    }
                    double count = sampleCount - 1;
                    // The cast truncates toward zero, so 89.9 becomes 89.
                    spo2 = (int) (100.0 - Math.sqrt(redVariance / count) / redMean / (Math.sqrt(blueVariance / count) / blueMean) * 5.0);

                    // A reading of 0 shows "--" instead of a number.
                    if (spo2 == 0) {
                        spo2Text.setText("--");
                    } else {
                        String text = spo2 + "%";
                        SpannableString spannableString = new SpannableString(text);

                        // The percent sign is drawn at half size in black and the digits in green.
                        spannableString.setSpan(new RelativeSizeSpan(0.5f), text.length() - 1, text.length(), 0);
                        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), text.length() - 1, text.length(), 0);
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#8edb50")), 0, text.length() - 1, 0);

                        spo2Text.setText(spannableString);
                        // The tick is set as the background of the image that shows the spinner
                        // animation.
                        spo2Image.setBackgroundResource(R.drawable.icon_tick);
                    }

                }
                // Checked only on multiples of 30 samples, so the exit happens at the first such
                // sample after 15 s.
                if (inputTime > 15) {

                    // storing the collected data into shared preferences to show on the next activity
                    // Readings of 87 or below are stored as 0.
                    int spo2Value = spo2 > 87 ? spo2 : 0;
                    String ecgData;
                    synchronized (signalProcessor.lock) {
                        int hueCount = signalProcessor.hueValues.size();
                        float[] hues = new float[hueCount];
                        // Index 0 exists, since this frame already added a hue.
                        float maxHue = signalProcessor.hueValues.get(0).floatValue();
                        float minHue = signalProcessor.hueValues.get(0).floatValue();
                        for (int i = 0; i < hueCount; i++) {
                            hues[i] = signalProcessor.hueValues.get(i).floatValue();
                            if (hues[i] < minHue) {
                                minHue = hues[i];
                            }
                            if (hues[i] > maxHue) {
                                maxHue = hues[i];
                            }
                        }
                        // ecgData is the text of this filtered array; the array that medianFilter
                        // returns is not kept.
                        float[] filtered = signalProcessor.applyIirFilter(hues);
                        signalProcessor.medianFilter(filtered);
                        List<Float> filteredValues = new ArrayList<>();
                        for (int i = 0; i < filtered.length; i++) {
                            filteredValues.add(filtered[i]);
                        }
                        // List.toString gives the "[a, b, c]" form.
                        ecgData = filteredValues.toString();
                    }
                    // The unfiltered hue list, read after the lock is released.
                    String ppgData = signalProcessor.hueValues.toString();

                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("CNV", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putInt("spo2", spo2Value);
                    editor.putInt("heart_rate_cnv", heartRate);
                    editor.putString("ecgdata", ecgData);
                    editor.putString("ppgdata", ppgData);

                    // commit writes synchronously, so the values are saved before CNV2 starts.
                    editor.commit();
                    pauseMusic();
                    Intent intent = new Intent(getApplicationContext(), CNV2.class);
                    // FLAG_ACTIVITY_FORWARD_RESULT passes the result that CNV2 sets back to this
                    // activity's caller.
                    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                    finish();
                }
            }
        }
    };

    public SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        // Attaches the camera preview to the surface
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {

                camera.setPreviewDisplay(previewHolder);
                camera.setPreviewCallback(previewCallback);
            } catch (Throwable t) {
                // Any failure to attach the preview cancels the activity.
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        // Turns on the torch and picks the smallest supported preview size that fits the surface
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            Camera.Parameters param;

            param = camera.getParameters();
            // Torch mode keeps the flash lit for as long as the preview runs.
            param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

            Camera.Size previewSize = null;

            // For a 1080 × 1920 surface with 176 × 144 and 640 × 480 both fitting, 176 × 144 wins
            // as the smaller area.
            for(Camera.Size size : param.getSupportedPreviewSizes())
            {
                if(size.width <= width && size.height <= height)
                {
                    // The first size that fits seeds the search, so the area comparison always has
                    // a candidate.
                    if(previewSize == null)
                    {
                        previewSize = size;
                    }
                    if (size.width * size.height < previewSize.width * previewSize.height)
                    {
                        previewSize = size;
                    }
                }


            }
            // When no size fits, the preview size set in onCreate stays.
            if(previewSize != null)
            {
                // Setting the parameters of the preview view and showing it on the screen
                param.setPreviewSize(previewSize.width, previewSize.height);
            }

            camera.setParameters(param);
            // Preview starts only here, after the parameters are set; onPause stops it.
            camera.startPreview();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

}
