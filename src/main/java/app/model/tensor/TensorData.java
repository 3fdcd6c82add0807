package app.model.tensor;

import app.model.tensor.conversion.FloatBufferProcessor;
import app.model.tensor.conversion.TensorBufferProcessor;
import app.model.tensor.conversion.TensorImageProcessor;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import org.nelbds.nglite.exception.NGLiteException;
import org.pytorch.Tensor;
import org.pytorch.torchvision.TensorImageUtils;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

/**
 * Holds one tensor container plus the last bitmap loaded; every operation dispatches on the
 * runtime class of value.
 */
public class TensorData<T> {
    /**
     * One static registry shared by all instances; loadBitmap looks up these fixed keys, so
     * subclasses of them still find a converter.
     */
    public static final Map<Class, BitmapConverter> converters = new HashMap<>();
    public T value;
    public Bitmap bitmap;

    static {
        converters.put(TensorBuffer.class, new TensorBufferProcessor());
        converters.put(TensorImage.class, new TensorImageProcessor());
        converters.put(FloatBuffer.class, new FloatBufferProcessor());
    }

    /**
     * value must not be null: every instanceof test fails for null, so each method would reach
     * getClass() in its error branch.
     */
    public TensorData(@NonNull T data) {
        this.value = data;
    }

    /**
     * Load a Bitmap object into the TensorData object.
     * @param bitmap The Bitmap object.
     * @throws NGLiteException If the operation is not supported.
     */
    public void loadBitmap(Bitmap bitmap) throws NGLiteException {
        if (this.value instanceof TensorImage) {
            TensorData.converters.get(TensorImage.class).convert(bitmap, this.value);
            this.bitmap = bitmap;
        } else if (this.value instanceof TensorBuffer) {
            TensorData.converters.get(TensorBuffer.class).convert(bitmap, this.value);
            this.bitmap = bitmap;
        } else if (this.value instanceof FloatBuffer) {
            TensorData.converters.get(FloatBuffer.class).convert(bitmap, this.value);
            this.bitmap = bitmap;
        } else if (this.value instanceof Tensor) {
            // Three floats per pixel, channel-first: a 224x224 bitmap needs 150528 floats and gets
            // shape {1, 3, 224, 224}.
            FloatBuffer inputTensorBuffer = Tensor.allocateFloatBuffer(3 * bitmap.getWidth() * bitmap.getHeight());
            TensorImageUtils.bitmapToFloatBuffer(
                    bitmap,
                    0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    TensorImageUtils.TORCHVISION_NORM_MEAN_RGB, TensorImageUtils.TORCHVISION_NORM_STD_RGB,
                    inputTensorBuffer, 0
            );
            long shape[] = new long[]{ 1, 3, bitmap.getHeight(), bitmap.getWidth() };
            // value is replaced by a new Tensor, so a caller holding the old tensor does not see
            // the image.
            this.value = (T) Tensor.fromBlob(inputTensorBuffer, shape);
            this.bitmap = bitmap;
        } else if (this.value instanceof ByteBuffer) {
            // Only the bitmap is kept; ModelRunner's GPU path fills the ByteBuffer from it at run
            // time.
            this.bitmap = bitmap;
        } else {
            throw new NGLiteException("Unsupported Operation: loadBitmap for type " + this.value.getClass().getName());
        }
    }

    /**
     * Load a TensorBuffer into the TensorData object.
     * @param buffer The TensorBuffer to be loaded
     * @throws NGLiteException If the operation is not supported.
     */
    public void loadTensorBuffer(TensorBuffer buffer) throws NGLiteException {
        if (this.value instanceof TensorBuffer) {
            // A TensorBuffer value is replaced by reference, while a TensorImage loads the data
            // into itself.
            this.value = (T) buffer;
        } else if (this.value instanceof TensorImage) {
            ((TensorImage)this.value).load(buffer);
        } else {
            throw new NGLiteException("Unsupported Operation: loadTensorBuffer for type " + this.value.getClass().getName());
        }
    }

    /**
     * Get the shape of the tensor.
     * @return The shape of the tensor
     * @throws NGLiteException If the operation is not supported.
     */
    public int[] getShape() throws NGLiteException {
        if (this.value instanceof TensorBuffer) {
            return ((TensorBuffer)this.value).getShape();
        } else if (this.value instanceof TensorImage) {
            return ((TensorImage)this.value).getTensorBuffer().getShape();
        } else {
            throw new NGLiteException("Unsupported Operation: getShape for type " + this.value.getClass().getName());
        }
    }

    /**
     * Get the data of the tensor.
     * @return The data of the tensor
     * @throws NGLiteException If the operation is not supported.
     */
    public float[] getFloatArray() throws NGLiteException {
        if (this.value instanceof TensorBuffer) {
            return ((TensorBuffer)this.value).getFloatArray();
        } else if (this.value instanceof TensorImage) {
            return ((TensorImage)this.value).getTensorBuffer().getFloatArray();
        } else {
            throw new NGLiteException("Unsupported Operation: getFloatArray for type " + this.value.getClass().getName());
        }
    }

    /**
     * Check if the tensor is dynamic.
     * @return True if the tensor is dynamic, false otherwise
     * @throws NGLiteException If the operation is not supported.
     */
    public boolean isDynamic() throws NGLiteException {
        if (this.value instanceof TensorBuffer) {
            return ((TensorBuffer)this.value).isDynamic();
        } else if (this.value instanceof TensorImage) {
            return ((TensorImage)this.value).getTensorBuffer().isDynamic();
        } else {
            throw new NGLiteException("Unsupported Operation: isDynamic for type " + this.value.getClass().getName());
        }
    }
}
