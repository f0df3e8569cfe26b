/*
 * Robolectric tests of VitalSignsProcess. A pulsing fingertip is measured, stored in "CNV" and
 * handed to CNV2 with the result forwarded; a steady fingertip gives 0 bpm; dark frames leave
 * progress at zero. The music button switches the clip and stores that setting, and Back or a
 * missing camera ends the screen with result 2 or RESULT_CANCELED. start gives each test a camera
 * and a shown surface first.
 */
package sdk.carenow.veltezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"sdk.carenow.veltezo", "app.veltezo.core"})
public class VitalSignsProcessTest {

    // The same preferences store the screen writes to, read back after each run.
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CNV", Context.MODE_PRIVATE);

    @Before
    public void giveDevice() {
        // Registers the clip in every test so the screen's MediaPlayer can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://sdk.carenow.veltezo/" + R.raw.music),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // Resets Glide between tests so no state carries over from one test to the next.
        Glide.tearDown();
    }

    private VitalSignsProcess start() {
        // Registers the camera before the screen is created.
        Start.giveCamera();
        VitalSignsProcess activity = Robolectric.buildActivity(VitalSignsProcess.class).setup().get();
        // Fires the surface callbacks, as a laid-out screen would.
        Start.showSurface(activity);
        return activity;
    }

    @Test
    public void pulsingFingertipIsMeasuredAndHandedOnToRecording() {
        VitalSignsProcess activity = start();
        // The camera that onCreate set up, with its buffer, is the one that delivers the frames
        assertSame(activity.previewBuffer, shadowOf(VitalSignsProcess.camera).getAddedCallbackBuffers().get(0));
        Start.stream(activity, 80, SystemClock.uptimeMillis(), () -> { });

        // 80 per minute, within 4 bpm.
        assertEquals(80, prefs.getInt("heart_rate_cnv", 0), 4);
        int spo2 = prefs.getInt("spo2", 0);
        // SpO2 must be above 87 and at most 100, and the screen must show the stored value.
        assertTrue("spo2 " + spo2, spo2 > 87 && spo2 <= 100);
        assertEquals(spo2 + "%", activity.spo2Text.getText().toString());
        assertTrue(prefs.getString("ecgdata", "").startsWith("["));
        // ppgdata is the string form of the processor's hueValues list.
        assertEquals(activity.signalProcessor.hueValues.toString(), prefs.getString("ppgdata", null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CNV2.class.getName(), next.getComponent().getClassName());
        // Exactly this flag, so the result from CNV2 goes to this screen's caller.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, next.getFlags());
    }

    @Test
    public void aSteadyFingertipWithNoPeakGivesZeroBpm() {
        VitalSignsProcess activity = start();
        // Pulse 0 makes every frame the same, so there is no peak.
        Start.stream(activity, 0, SystemClock.uptimeMillis(), () -> { });
        assertEquals(0, prefs.getInt("heart_rate_cnv", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void darkFramesDoNotAdvanceProgress() {
        VitalSignsProcess activity = start();
        for (int i = 0; i < 60; i++) {
            // All-zero frames at 320 × 240, with a level below the finger level.
            shadowOf(VitalSignsProcess.camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        }
        assertEquals("0% Completed", activity.percentageText.getText().toString());
        assertEquals("Very_poor", activity.signalQuality);
    }

    @Test
    public void musicButtonSwitchesTheClipOffAndOnAndAStoredOffIsHonoured() {
        VitalSignsProcess activity = start();
        assertTrue(activity.mediaPlayer.isPlaying());
        activity.musicButton.performClick();
        assertFalse(activity.musicPlaying);
        assertFalse(activity.mediaPlayer.isPlaying());
        // The first click stores false under "music".
        assertFalse(prefs.getBoolean("music", true));
        activity.musicButton.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());

        // A new screen reads the stored off setting and starts silent.
        VitalSignsProcess again = Robolectric.buildActivity(VitalSignsProcess.class).setup().get();
        assertFalse(again.musicPlaying);
        assertFalse(again.mediaPlayer.isPlaying());
    }

    @Test
    public void backGivesResult2AndNoCameraCancels() {
        VitalSignsProcess activity = start();
        activity.backButton.performClick();
        // Back sets result code 2, which is not one of Activity's standard codes.
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // With no camera registered, create alone ends the screen.
        ShadowCamera.clearCameraInfo();
        ActivityController<VitalSignsProcess> noCamera = Robolectric.buildActivity(VitalSignsProcess.class).create();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noCamera.get()).getResultCode());
        assertTrue(noCamera.get().isFinishing());
    }
}
