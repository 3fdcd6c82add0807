/*
 * Writes a Bitmap's pixels into an existing tensor container of type T.
 */
package app.model.tensor;

import android.graphics.Bitmap;

public interface BitmapConverter<T> {
    void convert(Bitmap bitmap, T data);
}
