package app.model.tensor.conversion;

import app.model.tensor.BitmapConverter;

import android.graphics.Bitmap;

import java.nio.FloatBuffer;

/**
 * Puts R, G, B (0-255) of each pixel, row by row, from the buffer's start and leaves it rewound.
 */
public class FloatBufferProcessor implements BitmapConverter<FloatBuffer> {
    @Override
    public void convert(Bitmap bitmap, FloatBuffer data) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        data.rewind();
        for (int pixel : pixels) {
            data.put((pixel >> 16) & 0xFF);
            data.put((pixel >> 8) & 0xFF);
            data.put(pixel & 0xFF);
        }
        data.rewind();
    }
}
