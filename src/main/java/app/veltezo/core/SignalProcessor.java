/*
 * Sizes a pixel buffer from the camera's preview and offers separate steps over float signals.
 * These are an HSV conversion, a fixed-coefficient IIR band-pass filter, a quality classifier that
 * buckets samples by integer value and rescales the winning bucket, a peak-spacing estimator and a
 * five-point median filter. The per-quality lists are instance state: classifySignal fills them
 * and hands the winning list to smoothByQuality. The other methods use only their arguments and
 * local arrays.
 */
package app.veltezo.core;

import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SignalProcessor {

    public final Object lock = new Object();

    public float redSum = 0;
    public float blueSum = 0;
    public int previewWidth;
    public int previewHeight;
    public List<Float> hueValues;
    public List<Double> redAverages;
    public List<Double> blueAverages;
    public List<Float> goodValues;
    public List<Float> averageValues;
    public List<Float> weakValues;
    public List<Float> veryWeakValues;
    public List<Float> poorValues;
    public List<Float> veryPoorValues;
    public List<Float> extremelyPoorValues;
    public List<Float> noSignalValues;


    public int[] pixels;

    /**
     * Reads the preview size from the camera parameters once; pixels holds one int per preview
     * pixel, so a size change after construction is not reflected.
     */
    public SignalProcessor(Camera camera) {
        this.previewWidth = camera.getParameters().getPreviewSize().width;
        this.previewHeight = camera.getParameters().getPreviewSize().height;
        this.hueValues = new ArrayList<>();
        this.redAverages = new ArrayList<>();
        this.blueAverages = new ArrayList<>();
        this.goodValues = new ArrayList<>();
        this.averageValues = new ArrayList<>();
        this.weakValues = new ArrayList<>();
        this.veryWeakValues = new ArrayList<>();
        this.poorValues = new ArrayList<>();
        this.veryPoorValues = new ArrayList<>();
        this.extremelyPoorValues = new ArrayList<>();
        this.noSignalValues = new ArrayList<>();
        this.pixels = new int[(this.previewWidth * this.previewHeight)];
    }

    /**
     * Writes hue in degrees into hsv[0], saturation into hsv[1] and the max channel into hsv[2].
     * When every channel is equal, as in black or gray, hue is -1 and saturation 0.
     */
    public final void rgbToHsv(float r, float g, float b, float[] hsv) {
        float min;
        float max;
        min = Math.min(r, Math.min(g, b));
        max = Math.max(r, Math.max(g, b));
        hsv[2] = max;
        float delta = max - min;
        if (delta != 0.0f) {
            hsv[1] = delta / max;
            if (r == max) {
                hsv[0] = (g - b) / delta;
            } else if (g == max) {
                hsv[0] = ((b - r) / delta) + 2.0f;
            } else {
                hsv[0] = ((r - g) / delta) + 4.0f;
            }
            // Each sector offset (0 for red, 2 for green, 4 for blue) times 60 gives degrees; for
            // r=1, g=0, b=0.5 the raw value is -0.5, so -30, wrapped to 330.
            hsv[0] = hsv[0] * 60.0f;
            if (hsv[0] < 0.0f) {
                hsv[0] = hsv[0] + 360.0f;
            }
        } else {
            hsv[1] = 0.0f;
            hsv[0] = -1.0f;
        }
    }

    public final float[] boostSignal(List<Float> input, int amp) {
        float[] normal = new float[input.size()];
        for (int i = 0; i < normal.length; i++) {
            normal[i] = (float) input.get(i);
        }
        float[] boosted = new float[input.size()];
        for (int i = 0; i < boosted.length; i++) {
            // 250 / amp is integer division, so the factor is 1 for amp 201 or 151, 2 for 101, 4
            // for 51, 8 for 30, 11 for 21 and 25 for 10; callers here never pass 0.
            boosted[i] = (float) ((250 / amp) * input.get(i));
        }
        Log.e("normal", TextUtils.join(", ", input));
        Log.e("boosted", Arrays.toString(boosted));
        return boosted;
    }


    public final float[] smoothByQuality(List<Float> input, String quality) {
        float[] normal = new float[input.size()];
        for (int i = 0; i < normal.length; i++) {
            normal[i] = (float)input.get(i);
        }

        // "Good" and any string not listed return an unscaled copy; each weaker quality scales by
        // a larger factor, set by the lower bound of its bucket in classifySignal.
        switch (quality){
            case "Good":
                return normal;
            case "Average":
                return boostSignal(input, 201);
            case "Weak":
                return boostSignal(input, 151);
            case "VeryWeak":
                return boostSignal(input, 101);
            case "Poor":
                return boostSignal(input, 51);
            case "VeryPoor":
                return boostSignal(input, 30);
            case "ExtremelyPoor":
                return boostSignal(input, 21);
            case "NoSignal":
            return boostSignal(input, 10);
        }
        return  normal;
    }

    // 8th-order IIR band-pass filter
    public final float[] applyIirFilter (float[] values) {
        // Filter history is local, so every call starts from zero state and the first outputs
        // carry the start-up transient.
        double[] xv = new double[9];
        double[] yv = new double[9];

        float[] filtered = new float[values.length];
        for (int index = 0; index < values.length; index++) {
            double item = values[index];
            xv[0] = xv[1];
            xv[1] = xv[2];
            xv[2] = xv[3];
            xv[3] = xv[4];
            xv[4] = xv[5];
            xv[5] = xv[6];
            xv[6] = xv[7];
            xv[7] = xv[8];
            // The newest input is divided by a fixed constant before it enters the input history.
            xv[8] = item / 1.232232910e+02;
            yv[0] = yv[1];
            yv[1] = yv[2];
            yv[2] = yv[3];
            yv[3] = yv[4];
            yv[4] = yv[5];
            yv[5] = yv[6];
            yv[6] = yv[7];
            yv[7] = yv[8];
            // Feed-forward terms use taps 1, -4, 6, -4, 1 on every other input, and feedback uses
            // the last eight outputs; yv[8] is the new output.
            yv[8] = (xv[0] + xv[8]) - (4 * (xv[2] + xv[6])) + (6 * xv[4])
                    + (-0.1397436053 * yv[0]) + (1.2948188815 * yv[1])
                    + (-5.4070037946 * yv[2]) + (13.2683981280 * yv[3])
                    + (-20.9442560520 * yv[4]) + (21.7932169160 * yv[5])
                    + (-14.5817197500 * yv[6]) + (5.7161939252 * yv[7]);
            filtered[index] = (float) yv[8] ;
        }
        return filtered;
    }
    public final float[] classifySignal(float[] signal) {

        int goodcount = 0;
        int averagecount=0;
        int weakcount=0;
        int veryweakcount=0;
        int poorcount=0;
        int verypoorcount=0;
        int extremelypoorcount=0;
        int nosignalcount=0;
        for (int i = 0; i < signal.length; i++) {
            // Truncation toward zero decides the bucket, so 20.9 counts as NoSignal and values
            // below 10 or at 400 and above are counted nowhere.
            int finalvalue = (int) signal[i];
            //determine signal quality from the integer value then store it in its respective list
            if(10 <= finalvalue && finalvalue < 21) {
                // The bucket lists are fields that are not cleared here, so they keep growing
                // across calls while the counts restart at zero each call.
                noSignalValues.add(signal[i]);
                nosignalcount++;
            } else if(21 <= finalvalue && finalvalue < 30) {
                extremelyPoorValues.add(signal[i]);
                extremelypoorcount++;
            } else if(30 <= finalvalue && finalvalue < 51) {
                veryPoorValues.add(signal[i]);
                verypoorcount++;
            } else if(51 <= finalvalue && finalvalue < 101) {
                poorValues.add(signal[i]);
                poorcount++;
            } else if(101 <= finalvalue && finalvalue < 151) { //veryWeak
                veryWeakValues.add(signal[i]);
                veryweakcount++;
            } else if(151 <= finalvalue && finalvalue < 201) { //weak
                weakValues.add(signal[i]);
                weakcount++;
            } else if(201 <= finalvalue && finalvalue < 250) { //avg
                averageValues.add(signal[i]);
                averagecount++;
            } else if(250 <= finalvalue && finalvalue < 400) {
                goodValues.add(signal[i]);
                goodcount++;
            }
        }

        //Get signal quality that has highest count
        String signalFlag = "NoSignal";
        // Each tier must be strictly above every weaker tier only, since stronger tiers have
        // already failed; with good 100 and average 100 the first test fails and Average wins. All
        // counts equal, including all zero, gives NoSignal.
        if(goodcount > averagecount && goodcount > weakcount &&
                goodcount > veryweakcount && goodcount > poorcount &&
                goodcount > verypoorcount && goodcount > extremelypoorcount &&
                goodcount > nosignalcount) {
            signalFlag = "Good";
        } else if(averagecount > weakcount && averagecount > veryweakcount
                && averagecount > poorcount && averagecount > verypoorcount
                && averagecount > extremelypoorcount && averagecount > nosignalcount) {
            signalFlag = "Average";
        } else if(weakcount > veryweakcount && weakcount > poorcount &&
                weakcount > verypoorcount && weakcount > extremelypoorcount
                && weakcount > nosignalcount) {
            signalFlag = "Weak";
        } else if(veryweakcount > poorcount && veryweakcount > verypoorcount
                && veryweakcount > extremelypoorcount && veryweakcount > nosignalcount) {
            signalFlag = "VeryWeak";
        } else if(poorcount > verypoorcount && poorcount > extremelypoorcount &&
                poorcount > nosignalcount) {
            signalFlag = "Poor";
        } else if(verypoorcount > extremelypoorcount && verypoorcount > nosignalcount) {
            signalFlag = "VeryPoor";
        } else if(extremelypoorcount > nosignalcount) {
            signalFlag = "ExtremelyPoor";
        } else {
            signalFlag = "NoSignal";
        }

        Log.d("signal: ", signalFlag);
        Log.d("Framecount" ,"" +
                "NoSignal: " + nosignalcount + " extremelypoor: " + extremelypoorcount + " veryPoor: " + verypoorcount + " poor: " + poorcount + " veryWeak: " + veryweakcount + " weak: " + weakcount + " average: " + averagecount + " good: " + goodcount + " " );

        // The winning bucket needs at least 300 samples this call; otherwise the input signal is
        // returned unchanged, with no scaling.
        if(signalFlag == "Good" && goodcount >= 300) {
            return smoothByQuality(goodValues, signalFlag);
        } else if(signalFlag == "Average" && averagecount >= 300) {
            return smoothByQuality(averageValues, signalFlag);
        } else if(signalFlag == "Weak" && weakcount >= 300) {
            return smoothByQuality(weakValues, signalFlag);
        } else if(signalFlag == "VeryWeak" && veryweakcount >= 300) {
            return smoothByQuality(veryWeakValues, signalFlag);
        } else if(signalFlag == "Poor" && poorcount >= 300) {
            return smoothByQuality(poorValues, signalFlag);
        } else if(signalFlag == "VeryPoor" && verypoorcount >= 300) {
            return smoothByQuality(veryPoorValues, signalFlag);
        } else if(signalFlag == "ExtremelyPoor" && extremelypoorcount >= 300) {
            return smoothByQuality(extremelyPoorValues, signalFlag);
        } else if(signalFlag == "NoSignal" && nosignalcount >= 300) {
            return smoothByQuality(noSignalValues, signalFlag);
        } else {
            return signal;
        }
    }

    /**
     * A peak must be positive, above the three samples before it and at least equal to the three
     * after. The search then skips three samples. No peak, as in an empty, steady or short signal,
     * gives 0.
     */
    public final int estimatePulseInterval(float[] signal) {
        // collecting the frame distances between detected peaks...
        int frameIndex = 4;

        // Each entry is the index gap to the previous peak; for the first peak it is its index
        // plus one.
        List<Integer> peakFrames = new ArrayList<>();
        if (signal.length == 0) {
            return 0;
        }

        //finding peak
        for (int index = 3; index < signal.length - 3; index++) {
            if (signal[index] > 0 &&
                    signal[index] > signal[index -1] &&
                    (signal[index] > signal[index -2]) &&
                    (signal[index] > signal[index -3]) &&
                    (signal[index] >= signal[index +1]) &&
                    (signal[index] >= signal[index +2]) &&
                    (signal[index] >= signal[index +3])
                    ) {
                peakFrames.add(frameIndex);
                index +=3;
                // After a peak, three indices are skipped and the counter is set so that it equals
                // the index gap when the next peak is found.
                frameIndex = 3;
            }
            frameIndex++;
        }
        if (peakFrames.isEmpty()) {
            return 0;
        }
        // The lead-in before the first peak and the tail after the last are added as one wrapped
        // gap. For length 20 with peaks at 5 and 12, entries are 6 and 7, the tail count is 5, so
        // the first becomes 13.
        peakFrames.set(0, peakFrames.get(0) + frameIndex + 2);
        Collections.sort(peakFrames);
        // Picks the element at two thirds of the sorted list; with entries 7 and 13, index 2*2/3 =
        // 1 returns 13.
        return peakFrames.get((peakFrames.size() * 2) / 3);
    }

    public final float[] medianFilter(float[] signal) {
        float[] filtered=new float[signal.length];

        for(int i=0; i<signal.length; i++) {
            // The first three and last three samples are copied unchanged, so a signal shorter
            // than six samples passes through as is.
            if (i ==0 ||i ==1 || i==2 || i==signal.length-1 || i==signal.length-2|| i==signal.length-3){
                filtered[i]=signal[i];
            }else {
                // Median of the five samples centred on i, taken from the unfiltered input so
                // earlier outputs do not feed later windows.
                float[] window ={signal[i-2],signal[i-1],signal[i],signal[i+1],signal[i+2]};
                Arrays.sort(window);
                filtered[i]=window[2];
            }
        }
        return filtered;
    }
}
