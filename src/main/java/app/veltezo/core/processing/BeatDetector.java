/*
 * Callers feed samples in time order through addValue and then read beatCount, beatTimes,
 * lastBeatTime and previousBeatTime; within this class, only addValue changes them.
 */
package app.veltezo.core.processing;

import java.util.ArrayList;

/**
 * Finds beats in a stream of pulse samples. The mean of the last 21 values is the baseline; a beat
 * is completed when the middle of the three most recent values stands above it, above the value
 * before and at least as high as the value after.
 */
public class BeatDetector {

    public double[] valueBuffer = new double[21];
    public int bufferIndex = 0;
    public boolean bufferFilled = false;
    public int beatCount = 0;
    public boolean beatDetected = false;
    public ArrayList<Long> beatTimes = new ArrayList<>();
    public double[] recentValues = new double[]{0.0, 0.0, 0.0};
    public long[] recentTimes = new long[]{0L, 0L, 0L};
    public long lastBeatTime = 0L;
    public long previousBeatTime = 0L;

    public boolean addValue(double value, long time) {
        valueBuffer[bufferIndex] = value;
        // The index wraps after 21 values; coming back to 0 marks the buffer full, and it stays
        // full from then on.
        bufferIndex = (bufferIndex + 1) % valueBuffer.length;
        bufferFilled |= bufferIndex == 0;
        double sum = 0;
        // Until the first wrap, only the values written so far count, so the baseline on the first
        // call is that call's value.
        int count = bufferFilled ? valueBuffer.length : bufferIndex;
        for (int i = 0; i < count; i++) {
            sum += valueBuffer[i];
        }
        double baseline = sum / count;
        recentValues[0] = recentValues[1];
        recentValues[1] = recentValues[2];
        recentValues[2] = value;
        recentTimes[0] = recentTimes[1];
        recentTimes[1] = recentTimes[2];
        recentTimes[2] = time;
        // The test is on the middle value, so a beat is reported one sample late. The strict
        // comparison with the earlier value counts a flat top once and a flat signal never. On the
        // first two calls, the zeros that start recentValues take part in the comparison.
        beatDetected = recentValues[1] > baseline && recentValues[1] > recentValues[0]
                && recentValues[1] >= recentValues[2];
        if (beatDetected) {
            previousBeatTime = lastBeatTime;
            // previousBeatTime takes the old lastBeatTime first, so right after the first beat it
            // is 0.
            lastBeatTime = recentTimes[1];
            beatTimes.add(lastBeatTime);
            beatCount++;
        }
        return beatDetected;
    }
}
