/*
 * SaveTask stores startTime under the "measurement_start" key.
 */
package app.veltezo.core.data.model;

/** One recording attempt; startTime is wall-clock milliseconds. */
public class Measurement {
    public long startTime;
}
