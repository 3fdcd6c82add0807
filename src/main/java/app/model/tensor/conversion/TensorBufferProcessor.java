package app.model.tensor.conversion;

import app.model.tensor.BitmapConverter;

import android.graphics.Bitmap;

import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

/**
 * Writes the bitmap's R, G, B values into the TensorBuffer in its own data type, shape
 * [height, width, 3].
 */
public class TensorBufferProcessor implements BitmapConverter<TensorBuffer> {
    @Override
    public void convert(Bitmap bitmap, TensorBuffer data) {
        TensorImage image = new TensorImage(data.getDataType());
        image.load(bitmap);
        data.loadBuffer(image.getBuffer(), new int[] { bitmap.getHeight(), bitmap.getWidth(), 3 });
    }
}
