/*
 * Checks the PyTorch path under Robolectric: loading a module from the app's assets, running a
 * bitmap through it and mapping tensor types. The NativePeer in this build only reads the model
 * file, and its forward returns its first input, so a run's output is just the tensor the bitmap
 * was converted into. This lets the run test check conversion and normalisation by value. Every
 * test takes the application context from one shared field.
 */
package app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.model.loaded.LoadedModel;
import app.model.tensor.TensorData;
import app.model.tensor.conversion.TypeMapper;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nelbds.nglite.exception.NGLiteException;
import org.pytorch.DType;
import org.pytorch.Tensor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

/**
 * Loading and running a PyTorch model on the stand-in engine whose forward hands back its input.
 */
@RunWith(RobolectricTestRunner.class)
public class PyTorchJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void copiesModelIntoFilesDirOnce() throws Exception {
        LoadedModel model = ModelWrapper.ModelFactory.loadPyTorchModel(context, "model.pt", LoadedModel.Options.CPU, false);
        assertEquals(LoadedModel.Backend.PT_MOBILE, model.settings.backend);
        File copy = new File(context.getFilesDir(), "model.pt");
        assertArrayEquals(context.getAssets().open("model.pt").readAllBytes(), Files.readAllBytes(copy.toPath()));

        // Overwriting the copy with one byte and loading again shows that a copy already in the
        // files directory is kept, not replaced; the NativePeer here only reads the file, so even
        // a one-byte model loads.
        Files.write(copy.toPath(), new byte[] { 7 });
        ModelWrapper.ModelFactory.loadPyTorchModel(context, "model.pt", LoadedModel.Options.CPU, false);
        assertArrayEquals(new byte[] { 7 }, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void missingAssetThrowsIOException() {
        assertThrows(IOException.class, () -> ModelWrapper.ModelFactory.loadPyTorchModel(context, "missing.pt", LoadedModel.Options.CPU, false));
    }

    @Test
    public void runsModelOnBitmap() throws Exception {
        // The one-element tensor is only a starting value; after loadBitmap it is expected to hold
        // shape 1,3,2,3, batch then channel-first, for the 3-wide, 2-high bitmap.
        TensorData<Tensor> input = new TensorData<>(Tensor.fromBlob(new float[1], new long[] { 1 }));
        input.loadBitmap(TestBitmap.create());
        // A dynamic FLOAT32 buffer lets the output take whatever shape the run hands back.
        TensorData<TensorBuffer> output = new TensorData<>(TensorBuffer.createDynamic(DataType.FLOAT32));
        LoadedModel model = ModelWrapper.ModelFactory.loadPyTorchModel(context, "model.pt", LoadedModel.Options.GPU, false);
        new ModelRunner(model, null).runInference(input, output);

        // Since forward returns its input, the output keeps the input tensor's channel-first
        // shape.
        assertArrayEquals(new int[] { 1, 3, 2, 3 }, output.getShape());
        assertEquals(DataType.FLOAT32, output.value.getDataType());
        float[] values = output.getFloatArray();
        // The last pixel, (10, 20, 30), in each of the R, G, B planes.
        assertEquals((10 / 255f - 0.485f) / 0.229f, values[5], 1e-6f);
        // Each plane holds 2 * 3 = 6 floats, so the last pixel sits at 5, 6 + 5 = 11 and 12 + 5 =
        // 17; for R that is (10 / 255 - 0.485) / 0.229, about -1.947.
        assertEquals((20 / 255f - 0.456f) / 0.224f, values[11], 1e-6f);
        assertEquals((30 / 255f - 0.406f) / 0.225f, values[17], 1e-6f);
    }

    @Test
    public void float64HasNoDataType() {
        // FLOAT64 has no case in toDataType's switch, so it reaches the default branch, which
        // throws.
        assertThrows(NGLiteException.class, () -> TypeMapper.toDataType(DType.FLOAT64));
    }
}
