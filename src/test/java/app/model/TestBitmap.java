package app.model;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * A 3-wide, 2-high bitmap with known colours, and its R, G, B values in row order.
 */
final class TestBitmap {
    static final float[] RGB = { 255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 255, 0, 0, 0, 10, 20, 30 };

    static Bitmap create() {
        int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.rgb(10, 20, 30) };
        return Bitmap.createBitmap(colors, 3, 2, Bitmap.Config.ARGB_8888);
    }
}
