/*
 * Holds one recording step for SaveTask, which writes each Frame as a line of source, timeOffset
 * and the deep string of sensorValues.
 */
package app.veltezo.core.data.model;

/** One stored recording step: the pulse source, the sensor values and the ms since recording began. */
public class Frame {
    public final PulseSource source;
    public final float[][] sensorValues;
    public final int timeOffset;

    public Frame(PulseSource source, float[][] sensorValues, int timeOffset) {
        this.source = source;
        this.sensorValues = sensorValues;
        this.timeOffset = timeOffset;
    }
}
