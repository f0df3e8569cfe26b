/*
 * Advances a measurement state machine kept on CNV2 by one step for each batch of samples, moving
 * from finding the finger to finding the pulse, then recording, then finished. A state change
 * usually takes effect on the next run: a branch sets measurementState and returns. The lastState
 * checks then do one-time entry work the first time a run sees the new state. While recording,
 * each run appends a Frame timed against recordingStart, and finishing hands the measurement and
 * frames to SaveTask. All mutable state lives on the activity; the task keeps only its constructor
 * inputs.
 */
package app.veltezo.core;

import app.veltezo.core.processing.BeatDetector;
import app.veltezo.core.data.model.Frame;
import app.veltezo.core.data.model.Measurement;
import app.veltezo.core.data.model.PulseSource;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

import sdk.carenow.veltezo.CNV2;

/**
 * Carries one batch of samples with its sensor and capture timestamp; the timestamp is read only
 * while recording, to place the frame relative to recordingStart.
 */
public class MeasurementTask implements Runnable {

    public final CNV2 activity;
    public final double[] samples;
    public final PulseSource sensor;
    public final long timestamp;

    public MeasurementTask(CNV2 activity, PulseSource measurementSensor, double[] samples, long timestamp) {
        this.activity = activity;
        this.sensor = measurementSensor;
        this.samples = samples;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        // Snapshot taken before the switch and used only for the recorded Frame; the motion check
        // below calls getFrames() again.
        float[][] frames = activity.sensorHub.getFrames();
        switch (activity.measurementState) {
            case FINDING_FINGER: {
                CNV2.FingerPulseState fingerPulseState = activity.fingerPulseState;
                // Once the finger is found or the finger timer has expired, this run only switches
                // to FINDING_PULSE and does not process its samples.
                if (fingerPulseState != CNV2.FingerPulseState.FINGER_FOUND
                        && fingerPulseState != CNV2.FingerPulseState.TIMER_ABOVE_FINDING_FINGER_TIME) {
                    // While movementDetected is set, batches here are dropped without processing,
                    // and nothing in this file clears the flag.
                    if (!activity.movementDetected) {
                        // Entry work runs once each time the state is re-entered: labels and
                        // frames from an earlier attempt are dropped and the beat detector returns
                        // to an empty 21-slot buffer with no beat history.
                        if (activity.lastState != CNV2.MeasurementState.FINDING_FINGER) {
                            activity.pulseLabels.clear();
                            activity.unlockExposure();
                            Log.d("VelteZo", "RESETTING");
                            activity.frames = new ArrayList<>();
                            BeatDetector beatDetector = activity.beatDetector;
                            beatDetector.valueBuffer = new double[21];
                            beatDetector.bufferIndex = 0;
                            beatDetector.bufferFilled = false;
                            beatDetector.beatCount = 0;
                            beatDetector.beatDetected = false;
                            beatDetector.beatTimes = new ArrayList<>();
                            beatDetector.recentValues = new double[]{0.0, 0.0, 0.0};
                            beatDetector.recentTimes = new long[]{0L, 0L, 0L};
                            beatDetector.lastBeatTime = 0L;
                            beatDetector.previousBeatTime = 0L;
                            Log.d("VelteZo", "state changed to FINDING FINGER");
                            activity.lastState = CNV2.MeasurementState.FINDING_FINGER;
                        }
                        activity.processSample(this.samples);
                    }
                } else {
                    activity.measurementState = CNV2.MeasurementState.FINDING_PULSE;
                }
                return;
            }
            case FINDING_PULSE: {
                CNV2.FingerPulseState fingerPulseState = activity.fingerPulseState;
                // Finger removal is checked before pulse status, so it wins even if a pulse was
                // reported.
                if (fingerPulseState == CNV2.FingerPulseState.FINGER_REMOVED) {
                    activity.measurementState = CNV2.MeasurementState.FINDING_FINGER;
                    return;
                }
                if (fingerPulseState != CNV2.FingerPulseState.PULSE_FOUND
                        && fingerPulseState != CNV2.FingerPulseState.TIMER_ABOVE_FINDING_PULSE_TIME) {
                    // pulseSearchStart is set only on entry, so the 10 s timeout counts from the
                    // first run in this state, not from each batch.
                    if (activity.lastState != CNV2.MeasurementState.FINDING_PULSE) {
                        activity.pulseSearchStart = SystemClock.uptimeMillis();
                        activity.statusText.setText("FINDING PULSE");
                        Log.d("VelteZo", "state changed to FINDING PULSE");
                        activity.lastState = CNV2.MeasurementState.FINDING_PULSE;
                    }
                    // After 10000 ms the timer state is set; the next run treats it like
                    // PULSE_FOUND and goes on to recording, so the label is added only once.
                    if (SystemClock.uptimeMillis() - activity.pulseSearchStart > 10000) {
                        Log.e("VelteZo", "Pulse not found");
                        activity.fingerPulseState = CNV2.FingerPulseState.TIMER_ABOVE_FINDING_PULSE_TIME;
                        activity.pulseLabels.add("pulse_not_found");
                    }
                    activity.processSample(samples);
                    return;
                }
                // Exposure is locked once the pulse is found, and pulseFoundTime starts a 1000 ms
                // settling window checked below.
                activity.lockExposure();
                activity.pulseFoundTime = SystemClock.uptimeMillis();
                activity.measurementState = CNV2.MeasurementState.RECORDING;
                return;
            }
            case RECORDING: {
                CNV2.FingerPulseState fingerPulseState = activity.fingerPulseState;
                if (fingerPulseState == CNV2.FingerPulseState.FINGER_REMOVED) {
                    activity.measurementState = CNV2.MeasurementState.FINDING_FINGER;
                    return;
                }
                if (fingerPulseState == CNV2.FingerPulseState.TIMER_ABOVE_SAMPLE_TIME) {
                    activity.measurementState = CNV2.MeasurementState.FINISHED;
                    return;
                }
                // During the first second after the pulse is found, samples are processed but no
                // Measurement exists yet and no frames are stored.
                if (SystemClock.uptimeMillis() - activity.pulseFoundTime < 1000) {
                    activity.processSample(this.samples);
                    return;
                }
                // The first run after settling creates the Measurement, counts the attempt and
                // returns without storing its own batch.
                if (activity.lastState != CNV2.MeasurementState.RECORDING) {
                    activity.measurement = new Measurement();
                    activity.recordingStart = SystemClock.uptimeMillis();
                    activity.measurement.startTime = System.currentTimeMillis();
                    activity.attemptCount++;
                    Log.d("VelteZo", "state changed to RECORDING");
                    activity.lastState = CNV2.MeasurementState.RECORDING;
                    return;
                }
                // Past 30000 ms only the flag is set; this batch is still recorded, and FINISHED
                // follows on the next run through the TIMER_ABOVE_SAMPLE_TIME check above.
                if (activity.measurement != null && SystemClock.uptimeMillis() - activity.recordingStart > 30000) {
                    activity.fingerPulseState = CNV2.FingerPulseState.TIMER_ABOVE_SAMPLE_TIME;
                }
                // Euclidean length of frames[1]; a vector such as (0, 9.8, 0) gives 9.8 and
                // passes, while anything outside 6 to 14 sends the task back to FINDING_FINGER.
                // The current batch is still recorded below.
                float[] motionSample = activity.sensorHub.getFrames()[1];
                double motionNorm = 0.0d;
                for (float sample : motionSample) {
                    motionNorm += Math.pow(sample, 2.0d);
                }
                motionNorm = Math.sqrt(motionNorm);
                if (motionNorm > 14.0d || motionNorm < 6.0d) {
                    Log.d("VelteZo", "Too much movement detected");
                    activity.measurementState = CNV2.MeasurementState.ON_HOLD;
                    activity.movementDetected = true;
                    activity.measurementState = CNV2.MeasurementState.FINDING_FINGER;
                }
                // Milliseconds since recording began, truncated to int; for 4500 ms the countdown
                // is 31 - 4 = 27.
                int systemTimeDifference = (int) (timestamp - activity.recordingStart);
                int secondsLeft = 31 - systemTimeDifference / 1000;
                if (secondsLeft != activity.countdown) {
                    activity.countdown = secondsLeft;
                }
                activity.frames.add(new Frame(sensor, frames, systemTimeDifference));
                activity.processSample(this.samples);
                return;
            }
            case FINISHED:
                if (activity.lastState != CNV2.MeasurementState.FINISHED) {
                    Log.d("VelteZo", "state changed to FINISHED");
                    Log.d("VelteZo", "FINISHING");
                    // Started only on the first FINISHED run because lastState is set right after;
                    // later runs in this state do nothing.
                    activity.new SaveTask(activity.measurement, activity.frames).execute();
                    activity.lastState = CNV2.MeasurementState.FINISHED;
                }
                return;
            case ON_HOLD:
                // ON_HOLD only logs its entry; this task has no transition out of it.
                if (activity.lastState != CNV2.MeasurementState.ON_HOLD) {
                    Log.d("VelteZo", "state changed to ON_HOLD");
                    activity.lastState = CNV2.MeasurementState.ON_HOLD;
                }
                return;
            default:
                return;
        }
    }
}
