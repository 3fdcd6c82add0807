/*
 * Replacement for torchvision's Android TensorImageUtils, which no registry here serves: the
 * torchvision normalisation constants and a channel-first bitmap-to-floats conversion.
 */
package org.pytorch.torchvision;

import android.graphics.Bitmap;

import java.nio.FloatBuffer;

public final class TensorImageUtils {
    public static final float[] TORCHVISION_NORM_MEAN_RGB = new float[] { 0.485f, 0.456f, 0.406f };
    public static final float[] TORCHVISION_NORM_STD_RGB = new float[] { 0.229f, 0.224f, 0.225f };

    /**
     * Writes (c / 255 - mean[c]) / std[c] for the R, then G, then B plane of width * height floats
     * each, from outBufferOffset.
     */
    public static void bitmapToFloatBuffer(Bitmap bitmap, int x, int y, int width, int height,
            float[] normMeanRGB, float[] normStdRGB, FloatBuffer outBuffer, int outBufferOffset) {
        int plane = width * height;
        int[] pixels = new int[plane];
        bitmap.getPixels(pixels, 0, width, x, y, width, height);
        for (int i = 0; i < plane; i++) {
            int pixel = pixels[i];
            for (int c = 0; c < 3; c++) {
                int value = (pixel >> (16 - 8 * c)) & 0xFF;
                outBuffer.put(outBufferOffset + c * plane + i, (value / 255.0f - normMeanRGB[c]) / normStdRGB[c]);
            }
        }
    }
}
