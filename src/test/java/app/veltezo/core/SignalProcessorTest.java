/*
 * Pins SignalProcessor's helpers by their results: HSV conversion, sorting samples into signal
 * classes, the IIR band filter, the median filter and the peak-interval estimate. Each test builds
 * its processor on a Robolectric shadow camera, and filled and concat make the flat and two-level
 * signals the cases need.
 */
package app.veltezo.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SignalProcessorTest {

    private SignalProcessor processor() {
        // Robolectric opens only a camera id that has registered info.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        return new SignalProcessor(Camera.open(0));
    }

    private static float[] filled(int count, float value) {
        float[] values = new float[count];
        Arrays.fill(values, value);
        return values;
    }

    private static float[] concat(float[] first, float[] second) {
        float[] values = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, values, first.length, second.length);
        return values;
    }

    @Test
    public void rgbToHsvGivesHueInDegreesAndMinusOneForBlack() {
        float[] hsv = new float[3];
        // Red is largest at 1, so the hue is 60 × (0.5 − 0) / 1 = 30°, with full saturation and
        // value.
        processor().rgbToHsv(1f, 0.5f, 0f, hsv);
        assertArrayEquals(new float[]{30f, 1f, 1f}, hsv, 1e-4f);
        // Here 60 × (0 − 0.5) / 1 = −30°, which comes back as 330°.
        processor().rgbToHsv(1f, 0f, 0.5f, hsv);
        assertEquals(330f, hsv[0], 1e-4f);
        // Hue −1 marks black, which has no hue.
        processor().rgbToHsv(0f, 0f, 0f, hsv);
        assertArrayEquals(new float[]{-1f, 0f, 0f}, hsv, 0f);
    }

    @Test
    public void classifySignalReturnsTheWinningClassBoostedOnceItHas300Samples() {
        // Good comes back unscaled, Poor boosted by 250 / 51 = 4 and NoSignal by 250 / 10 = 25
        assertArrayEquals(filled(300, 260f), processor().classifySignal(filled(300, 260f)), 0f);
        assertArrayEquals(filled(300, 240f), processor().classifySignal(filled(300, 60f)), 0f);
        assertArrayEquals(filled(300, 375f), processor().classifySignal(filled(300, 15f)), 0f);
        // A tie goes to the lower class: Average, boosted by 250 / 201 = 1
        assertArrayEquals(filled(300, 220f), processor().classifySignal(concat(filled(300, 260f), filled(300, 220f))), 0f);
        // Fewer than 300 in the winning class, or no class at all, gives the input back
        float[] short299 = filled(299, 260f);
        // assertSame requires the very input array back, not a copy.
        assertSame(short299, processor().classifySignal(short299));
        float[] unbinned = filled(400, 5f);
        assertSame(unbinned, processor().classifySignal(unbinned));
        // The class lists only grow, so a second call returns both calls' values
        SignalProcessor processor = processor();
        processor.classifySignal(filled(300, 260f));
        // 300 + 300 = 600.
        assertEquals(600, processor.classifySignal(filled(300, 260f)).length);
    }

    @Test
    public void applyIirFilterPassesThePulseBandAndRejectsAConstant() {
        float[] constant = processor().applyIirFilter(filled(600, 100f));
        // The last of the 600 outputs must be within 0.01 of 0, so the constant 100 is blocked
        // once the filter settles.
        assertEquals(0f, constant[599], 0.01f);
        float[] pulse = new float[600];
        for (int i = 0; i < pulse.length; i++) {
            // 1.2 cycles a second at 30 samples a second is 72 per minute, with a period of 25
            // samples.
            pulse[i] = (float) Math.sin(2 * Math.PI * 1.2 * i / 30);
        }
        float[] filtered = processor().applyIirFilter(pulse);
        float peak = 0;
        // Only the second half counts, which skips the filter's start-up.
        for (int i = 300; i < filtered.length; i++) {
            peak = Math.max(peak, Math.abs(filtered[i]));
        }
        assertTrue("peak " + peak, peak > 0.5f && peak < 2f);
    }

    @Test
    public void medianFilterTakesTheMedianOfFiveAndLeavesThreeAtEachEnd() {
        float[] signal = {1, 9, 2, 8, 3, 7, 4, 6, 5};
        // Only positions 3 to 5 change: the window 9, 2, 8, 3, 7 around position 3 sorts to 2, 3,
        // 7, 8, 9, which gives 7.
        assertArrayEquals(new float[]{1, 9, 2, 7, 4, 6, 4, 6, 5}, processor().medianFilter(signal), 0f);
        // All three values are end values, so the input comes back unchanged.
        assertArrayEquals(new float[]{3, 1, 2}, processor().medianFilter(new float[]{3, 1, 2}), 0f);
    }

    @Test
    public void estimatePulseIntervalGivesTheFramesBetweenPeaks() {
        float[] pulse = new float[200];
        for (int i = 0; i < pulse.length; i++) {
            pulse[i] = (float) Math.sin(2 * Math.PI * i / 20);
        }
        // A sine with a period of 20 samples peaks every 20 samples.
        assertEquals(20, processor().estimatePulseInterval(pulse));
        assertEquals(0, processor().estimatePulseInterval(new float[0]));
        // No peak at all, as in a steady or a short signal, gives 0 as well
        assertEquals(0, processor().estimatePulseInterval(filled(200, 0f)));
    }
}
