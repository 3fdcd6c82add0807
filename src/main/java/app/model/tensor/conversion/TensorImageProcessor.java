/*
 * Lets a TensorImage take a bitmap through the converter interface by handing it straight to
 * TensorImage.load.
 */
package app.model.tensor.conversion;

import app.model.tensor.BitmapConverter;

import android.graphics.Bitmap;

import org.tensorflow.lite.support.image.TensorImage;

/**
 * Loads the bitmap into the TensorImage.
 */
public class TensorImageProcessor implements BitmapConverter<TensorImage> {
    @Override
    public void convert(Bitmap bitmap, TensorImage data) {
        data.load(bitmap);
    }
}
