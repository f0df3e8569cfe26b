/*
 * Checks calculate on a tiny hand-built 4 × 2 NV21 frame in which every pixel has the same chroma,
 * so each expected mean can be worked out by hand.
 */
package app.veltezo.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class HeartRateCalculatorTest {

    /** A 4x2 NV21 frame: the first row at luma y0, the second at y1, all pixels at chroma v, u. */
    private static byte[] frame(int y0, int y1, int v, int u) {
        byte[] frame = new byte[12];
        Arrays.fill(frame, 0, 4, (byte) y0);
        Arrays.fill(frame, 4, 8, (byte) y1);
        // Bytes 8..11 are the one chroma row that serves both luma rows: two V,U pairs, one for
        // each column pair.
        for (int i = 8; i < 12; i += 2) {
            frame[i] = (byte) v;
            frame[i + 1] = (byte) u;
        }
        return frame;
    }

    @Test
    public void givesTheMeanChannelLevelOfTheFrame() {
        // Red of luma 120, V 188: (104 × 1192 + 60 × 1634) >> 10 = 216; blue with U 108: 80
        assertEquals(216, HeartRateCalculator.calculate(frame(120, 120, 188, 108), 2, 4, 1), 0);
        // Blue: 104 × 1192 + 2066 × (108 − 128) = 82648, and 82648 >> 10 = 80.
        assertEquals(80, HeartRateCalculator.calculate(frame(120, 120, 188, 108), 2, 4, 3), 0);
        // A white row (255 after clamping) and a black row average to 127.5
        assertEquals(127.5, HeartRateCalculator.calculate(frame(240, 16, 128, 128), 2, 4, 1), 0);
        // Luma 0 clamps to 0 after 16 is subtracted, and V 0 gives −128 × 1634, so red clamps to
        // 0.
        assertEquals(0, HeartRateCalculator.calculate(new byte[12], 2, 4, 1), 0);
    }
}
