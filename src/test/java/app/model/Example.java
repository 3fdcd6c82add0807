package app.model;

import app.model.loaded.LoadedModel;
import app.model.tensor.TensorData;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

/**
 * Plays the app that calls the library: loads the stand-in TF Lite model from the test assets,
 * runs a 2x2 bitmap through it on CPU and prints the output values.
 * Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LoadedModel model = ModelWrapper.ModelFactory.loadTfLiteFromAssets(context, "model.tflite", LoadedModel.Options.CPU, false);

        int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.rgb(10, 20, 30) };
        TensorData<TensorImage> input = new TensorData<>(new TensorImage(DataType.UINT8));
        input.loadBitmap(Bitmap.createBitmap(colors, 2, 2, Bitmap.Config.ARGB_8888));
        TensorData<TensorBuffer> output = new TensorData<>(TensorBuffer.createFixedSize(new int[] { 1, 2, 2, 3 }, DataType.UINT8));

        try (ModelRunner runner = new ModelRunner(model, null)) {
            runner.runInference(input, output);
        }
        System.out.println("output: " + Arrays.toString(output.getFloatArray()));
    }
}
