/*
 * Exercises TensorData over each container it accepts: loading a bitmap, loading a TensorBuffer,
 * reading values and shape, and rejecting a type it does not handle. Each bitmap comes from
 * TestBitmap, so values are compared exactly against TestBitmap.RGB, the pixels' R, G, B in row
 * order. The last test runs the factory's processor and a hand-built one through
 * ImageProcessor.process, which copies values into a FLOAT32 buffer, applies the operators and
 * loads the result back into the same TensorData.
 */
package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.model.tensor.TensorData;
import app.model.tensor.processing.ImageProcessor;
import app.model.tensor.processing.NormalizeOp;

import java.nio.FloatBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nelbds.nglite.exception.NGLiteException;
import org.pytorch.Tensor;
import org.robolectric.RobolectricTestRunner;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

/**
 * TensorData containers and image processors.
 */
@RunWith(RobolectricTestRunner.class)
public class TensorDataTest {
    @Test
    public void loadsBitmapIntoEachContainer() throws Exception {
        TensorData<TensorImage> image = new TensorData<>(new TensorImage(DataType.UINT8));
        image.loadBitmap(TestBitmap.create());
        // A UINT8 image keeps the raw 0-255 values, so a tolerance of 0 is enough.
        assertArrayEquals(TestBitmap.RGB, image.getFloatArray(), 0f);

        TensorData<TensorBuffer> buffer = new TensorData<>(TensorBuffer.createDynamic(DataType.FLOAT32));
        buffer.loadBitmap(TestBitmap.create());
        assertArrayEquals(TestBitmap.RGB, buffer.getFloatArray(), 0f);
        // The shape is height, width, 3, that is 2, 3, 3, with no batch dimension, as
        // TensorBufferProcessor loads it.
        assertArrayEquals(new int[] { 2, 3, 3 }, buffer.getShape());
        assertTrue(buffer.isDynamic());

        // 6 pixels times 3 channels needs exactly 18 floats; FloatBufferProcessor rewinds after
        // writing, so the position is back at 0.
        FloatBuffer floats = FloatBuffer.allocate(18);
        new TensorData<>(floats).loadBitmap(TestBitmap.create());
        assertEquals(0, floats.position());
        assertArrayEquals(TestBitmap.RGB, floats.array(), 0f);

        TensorData<Tensor> tensor = new TensorData<>(Tensor.fromBlob(new float[1], new long[] { 1 }));
        tensor.loadBitmap(TestBitmap.create());
        assertArrayEquals(new long[] { 1, 3, 2, 3 }, tensor.value.shape());
    }

    @Test
    public void loadsTensorBufferIntoImageAndBuffer() throws Exception {
        TensorBuffer values = TensorBuffer.createFixedSize(new int[] { 1, 1, 3 }, DataType.FLOAT32);
        values.loadArray(new float[] { 1, 2, 3 });

        TensorData<TensorBuffer> buffer = new TensorData<>(TensorBuffer.createDynamic(DataType.FLOAT32));
        buffer.loadTensorBuffer(values);
        // The buffer container takes the given TensorBuffer itself rather than a copy.
        assertSame(values, buffer.value);

        TensorData<TensorImage> image = new TensorData<>(new TensorImage(DataType.FLOAT32));
        // The image container instead copies the values, so only they are compared.
        image.loadTensorBuffer(values);
        assertArrayEquals(new float[] { 1, 2, 3 }, image.getFloatArray(), 0f);
    }

    @Test
    public void rejectsUnsupportedContainer() {
        TensorData<int[]> data = new TensorData<>(new int[3]);
        NGLiteException e = assertThrows(NGLiteException.class, () -> data.loadBitmap(TestBitmap.create()));
        // The expected text ends with the JVM's class name for int[].
        assertEquals("Unsupported Operation: loadBitmap for type [I", e.getMessage());
        assertThrows(NGLiteException.class, data::getShape);
        assertThrows(NGLiteException.class, () -> data.loadTensorBuffer(TensorBuffer.createDynamic(DataType.FLOAT32)));
    }

    @Test
    public void processorsApplyTheirOperators() throws Exception {
        TensorData<TensorBuffer> pixels = new TensorData<>(TensorBuffer.createDynamic(DataType.UINT8));
        pixels.loadBitmap(TestBitmap.create());
        // The values stay 0-255 after processing, so this processor leaves them as they were; only
        // the type becomes FLOAT32, because process builds a FLOAT32 buffer and loads it back.
        ModelWrapper.ModelFactory.<TensorData<TensorBuffer>>createImageProcessor().process(pixels);
        assertEquals(DataType.FLOAT32, pixels.value.getDataType());
        assertArrayEquals(TestBitmap.RGB, pixels.getFloatArray(), 0f);

        TensorData<TensorImage> image = new TensorData<>(new TensorImage(DataType.FLOAT32));
        image.loadBitmap(TestBitmap.create());
        new ImageProcessor.ProcessorBuilder<TensorData<TensorImage>>()
                .add(new NormalizeOp<>(127.5F, 127.5F))
                .build()
                .process(image);
        // The first pixel is red: (255 - 127.5) / 127.5 = 1 and (0 - 127.5) / 127.5 = -1.
        assertArrayEquals(new float[] { 1, -1, -1 }, Arrays.copyOf(image.getFloatArray(), 3), 0f);
    }
}
