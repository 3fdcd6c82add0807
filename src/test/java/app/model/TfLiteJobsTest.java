/*
 * Checks the TF Lite path: loading a model from assets as a mapped buffer, running a bitmap
 * through it with the CPU and GPU options, and failing after close. The Interpreter in this build
 * reads the model as little-endian ints that give input tensor 0's shape. A run copies each
 * input's bytes into its output, so the output is the input exactly as the runner prepared it. The
 * load, runCpu and runGpu helpers share the fixed 1,2,3,3 input shape of the asset model.
 */
package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import app.model.loaded.LoadedModel;
import app.model.tensor.TensorData;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

/**
 * Loading, running (CPU and GPU) and closing a TF Lite model, and the GPU delegate, on the
 * stand-in model whose input shape is 1,2,3,3 and whose engine hands each input back as its output.
 */
@RunWith(RobolectricTestRunner.class)
public class TfLiteJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every runner built here gets a GPU delegate, even with the CPU option.
     */
    private ModelRunner load(LoadedModel.Options options, boolean quantized) throws Exception {
        LoadedModel model = ModelWrapper.ModelFactory.loadTfLiteFromAssets(context, "model.tflite", options, quantized);
        return new ModelRunner(model, ModelWrapper.ModelFactory.createGpuDelegate());
    }

    @Test
    public void loadsMappedModelAndRefusesNullContext() throws Exception {
        LoadedModel model = ModelWrapper.ModelFactory.loadTfLiteFromAssets(context, "model.tflite", LoadedModel.Options.CPU, false);
        ByteBuffer mapped = ((ByteBuffer) model.handle.value).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(LoadedModel.Backend.TF_LITE, model.settings.backend);
        // 16 bytes are four 32-bit ints; the second, at byte 4, is 2, the height in shape 1,2,3,3.
        assertEquals(16, mapped.capacity());
        assertEquals(2, mapped.getInt(4));

        NullPointerException e = assertThrows(NullPointerException.class,
                () -> ModelWrapper.ModelFactory.loadTfLiteFromAssets(null, "model.tflite", LoadedModel.Options.CPU, false));
        assertEquals("Context should not be null.", e.getMessage());
    }

    private TensorData<TensorBuffer> runCpu(ModelRunner runner) throws Exception {
        TensorData<TensorImage> input = new TensorData<>(new TensorImage(DataType.UINT8));
        input.loadBitmap(TestBitmap.create());
        // 1 * 2 * 3 * 3 = 18 UINT8 values, the same count as the bitmap's bytes, so the byte copy
        // fills it exactly.
        TensorData<TensorBuffer> output = new TensorData<>(TensorBuffer.createFixedSize(new int[] { 1, 2, 3, 3 }, DataType.UINT8));
        runner.runInference(input, output);
        return output;
    }

    @Test
    public void cpuRunGivesBitmapValues() throws Exception {
        // A plain byte copy on CPU gives back the bitmap's raw values.
        assertArrayEquals(TestBitmap.RGB, runCpu(load(LoadedModel.Options.CPU, false)).getFloatArray(), 0f);
    }

    private ByteBuffer runGpu(boolean quantized, int bytes) throws Exception {
        ModelRunner runner = load(LoadedModel.Options.GPU, quantized);
        assertArrayEquals(new int[] { 1, 2, 3, 3 }, runner.getInputTensor(0).shape());
        // 18 bytes hold one byte per value when quantized; 72 hold 18 four-byte floats otherwise.
        TensorData<ByteBuffer> input = new TensorData<>(ByteBuffer.allocate(bytes));
        input.loadBitmap(TestBitmap.create());
        ByteBuffer output = ByteBuffer.allocate(bytes);
        // The output goes in a map under index 0; Interpreter.runForMultipleInputsOutputs copies
        // inputs[0] into it.
        runner.runInference(input, new TensorData<>(Map.<Integer, Object>of(0, output)));
        return output;
    }

    @Test
    public void gpuRunWritesPixelsInRowOrder() throws Exception {
        assertNotNull(ModelWrapper.ModelFactory.createGpuDelegate());

        ByteBuffer bytes = runGpu(true, 18);
        for (int i = 0; i < 18; i++) {
            // Masking with 0xFF reads each byte as unsigned, so 255 compares as 255 and not -1.
            assertEquals(TestBitmap.RGB[i], bytes.get(i) & 0xFF, 0f);
        }

        ByteBuffer floats = runGpu(false, 72);
        // These floats fit (v - 128) / 128: 255 gives 0.9921875, 0 gives -1, and 10, 20, 30 give
        // -0.921875, -0.84375, -0.765625.
        float[] expected = { 0.9921875f, -1f, -1f, -1f, 0.9921875f, -1f, -1f, -1f, 0.9921875f,
                0.9921875f, 0.9921875f, 0.9921875f, -1f, -1f, -1f, -0.921875f, -0.84375f, -0.765625f };
        for (int i = 0; i < 18; i++) {
            // Each float takes four bytes, so value i starts at byte 4 * i, read in the buffer's
            // default big-endian order.
            assertEquals(expected[i], floats.getFloat(4 * i), 0f);
        }
    }

    @Test
    public void closedRunnerFails() throws Exception {
        ModelRunner runner = load(LoadedModel.Options.CPU, false);
        runner.close();
        // The Interpreter here throws IllegalStateException from run once closed, and a run on the
        // closed runner is expected to fail the same way.
        assertThrows(IllegalStateException.class, () -> runCpu(runner));
    }
}
