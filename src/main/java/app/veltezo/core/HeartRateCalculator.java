/*
 * Averages one colour channel over all pixels of an NV21 frame using integer fixed-point
 * arithmetic; CNV2 calls it with type 1 to get the red level that tells whether a finger covers
 * the lens.
 */
package app.veltezo.core;

/**
 * Mean level of one colour channel of an NV21 camera frame, on a 0..255 scale. Type 1 is red, 2
 * green and any other blue. A dark frame gives 0.
 */
public class HeartRateCalculator {

    public static double calculate(byte[] frame, int height, int width, int type) {
        int frameSize = width * height;
        long total = 0;
        for (int row = 0, pixelIndex = 0; row < height; row++) {
            // The chroma plane begins after the width × height luma bytes and has one row of width
            // bytes for every two luma rows.
            int uvRow = frameSize + (row >> 1) * width;
            for (int column = 0; column < width; column++, pixelIndex++) {
                // Same fixed-point conversion as VitalSignsProcess: NV21 stores V before U, one
                // pair for two neighbouring pixels.
                int y1192 = Math.max((frame[pixelIndex] & 0xff) - 16, 0) * 1192;
                // Clearing the low bit sends columns 2k and 2k+1 to the same V,U pair.
                int uvIndex = uvRow + (column & ~1);
                int v = (frame[uvIndex] & 0xff) - 128;
                int u = (frame[uvIndex + 1] & 0xff) - 128;
                int channel = type == 1 ? y1192 + 1634 * v : type == 2 ? y1192 - 833 * v - 400 * u : y1192 + 2066 * u;
                // Clamping to 0..262143 before the shift keeps each pixel in 0..255; luma 240
                // gives 224 × 1192 = 267008, which clamps to 262143 and becomes 255.
                total += Math.min(Math.max(channel, 0), 262143) >> 10;
            }
        }
        // A frame with zero width or height divides 0 by 0 and gives NaN.
        return (double) total / frameSize;
    }
}
