/*
 * Feeds BeatDetector a clean 72-per-minute wave and a flat line, then checks the beat counts and
 * beat times.
 */
package app.veltezo.core.processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BeatDetectorTest {

    @Test
    public void findsOneBeatAPeriodOfACleanPulseAndNoneInAFlatSignal() {
        BeatDetector detector = new BeatDetector();
        // 72 per minute at 30 samples a second: a peak every 25 samples, at 6, 31, ... 231
        for (int i = 0; i < 250; i++) {
            // The cosine peaks at i = 6 and every 25 samples after that, at 33 ms per sample; the
            // next peak, at 256, falls past the end of the loop.
            detector.addValue(200 + 10 * Math.sin(2 * Math.PI * (i - 6) / 25 + Math.PI / 2), i * 33L);
        }
        assertEquals(10, detector.beatCount);
        assertEquals(10, detector.beatTimes.size());
        // A beat time is the peak sample's own time, 231 × 33 ms, not the time of the sample that
        // confirmed it.
        assertEquals(231 * 33L, detector.lastBeatTime);
        assertEquals(206 * 33L, detector.previousBeatTime);

        BeatDetector flat = new BeatDetector();
        for (int i = 0; i < 250; i++) {
            // A flat line never exceeds its previous value, so no call reports a beat.
            assertFalse(flat.addValue(200, i * 33L));
        }
        assertEquals(0, flat.beatCount);
    }
}
