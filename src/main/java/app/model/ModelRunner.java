/*
 * Runs inference on a loaded model with either TensorFlow Lite or PyTorch Mobile, choosing by the
 * model's backend setting. The constructor builds the engine once from the loaded handle (a mapped
 * model buffer for TF Lite, a PyTorch model for PyTorch) and keeps it in an EngineHolder. Each
 * later call casts that engine back by the same backend switch, so config and engine must stay
 * paired. close releases the engine.
 */
package app.model;

import app.model.loaded.LoadedModel;
import app.model.loaded.pytorch.PyTorchModel;
import app.model.tensor.TensorData;
import app.model.tensor.conversion.TypeMapper;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.nelbds.nglite.exception.NGLiteException;
import org.pytorch.IValue;
import org.pytorch.Tensor;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public class ModelRunner implements AutoCloseable {
    public LoadedModel config;
    public EngineHolder engine;
    /**
     * Holds the engine typed only as AutoCloseable, so close can release an Interpreter or a
     * PyTorch model without knowing which one it holds.
     */
    public static class EngineHolder<T extends AutoCloseable> {
        public final T value;
        public EngineHolder(T value) { this.value = value; }
    }

    public ModelRunner(LoadedModel model, ModelWrapper wrapper) {
        this.config = model;

        switch(this.config.settings.backend) {
            case TF_LITE -> {
                MappedByteBuffer buffer = (MappedByteBuffer) this.config.handle.value;
                Interpreter interpreter = new Interpreter(buffer);
                this.engine = new EngineHolder(interpreter);
            }
            case PT_MOBILE -> {
                PyTorchModel pyTorchModel = (PyTorchModel) this.config.handle.value;
                this.engine = new EngineHolder(pyTorchModel);
            }
        }
    }

    public void runInference(TensorData input, TensorData output) throws NGLiteException {
        switch(this.config.settings.backend) {
            case TF_LITE -> {
                switch(this.config.settings.options) {
                    case CPU -> {
                        Interpreter interpreter = (Interpreter) this.engine.value;
                        // CPU path: the input must hold a TensorImage and the output a
                        // TensorBuffer, whose buffer is rewound so the interpreter writes from
                        // position zero.
                        interpreter.run(((TensorImage)(input.value)).getBuffer(), ((TensorBuffer)(output.value)).getBuffer().rewind());
                    }
                    case GPU -> {
                        Interpreter interpreter = (Interpreter) this.engine.value;
                        Bitmap bitmap = input.bitmap;
                        // Input tensor 0 is indexed as [batch, height, width, channels], so
                        // shape[1] gives the rows and shape[2] the columns.
                        int[] shape = getInputTensor(0).shape();
                        // The bitmap must match that size: getPixels writes one packed ARGB int
                        // for each bitmap pixel, and the loop below reads them with row stride
                        // shape[2]; a 224x224 input gives 50176 ints.
                        int intValues[] = new int[shape[1] * shape[2]];
                        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

                        ByteBuffer imgData = (ByteBuffer) input.value;
                        // Rewinding makes each call overwrite the buffer from the start instead of
                        // appending after the previous run's pixels.
                        imgData.rewind();
                        for (int row = 0; row < shape[1]; ++row) {
                            for (int column = 0; column < shape[2]; ++column) {
                                final int val = intValues[row * shape[2] + column];
                                if (this.config.settings.quantized) {
                                    // Quantized input takes one byte per channel in R, G, B order,
                                    // from bits 16-23, 8-15 and 0-7; alpha is dropped.
                                    imgData.put((byte) ((val >> 16) & 0xFF));
                                    imgData.put((byte) ((val >> 8) & 0xFF));
                                    imgData.put((byte) (val & 0xFF));
                                } else {
                                    float mean = 128.0f;
                                    float stdDev = 128.0f;
                                    // Float input scales each channel to [-1, 1): 255 gives
                                    // (255-128)/128 = 0.9921875, and 0 gives -1.
                                    imgData.putFloat((((val >> 16) & 0xFF) - mean) / stdDev);
                                    imgData.putFloat((((val >> 8) & 0xFF) - mean) / stdDev);
                                    imgData.putFloat(((val & 0xFF) - mean) / stdDev);
                                }
                            }
                        }

                        // Here the output TensorData must hold a map from output index to
                        // destination buffer, unlike the CPU path.
                        interpreter.runForMultipleInputsOutputs(new Object[] { imgData }, (Map<Integer, Object>) output.value);
                    }
                }
            }
            case PT_MOBILE -> runPyTorch(input, output);
        }
    }

    public org.tensorflow.lite.Tensor getInputTensor(int index) {
        switch(this.config.settings.backend) {
            case TF_LITE -> {
                Interpreter interpreter = (Interpreter) this.engine.value;
                return interpreter.getInputTensor(index);
            }
            case PT_MOBILE -> {
                // PyTorch has no TF Lite tensor, so callers get null and must check for it.
                return null;
            }
            default -> {
                return null;
            }
        }
    }

    @Override
    public void close() throws Exception {
        this.engine.value.close();
    }

    public final void runPyTorch(TensorData<Tensor> input, TensorData<TensorBuffer> output) throws NGLiteException{
        PyTorchModel model = (PyTorchModel) this.engine.value;

        Tensor outputTensor = model.module.forward(IValue.from(input.value)).toTensor();
        // PyTorch reports shape dimensions as longs, and each is narrowed to int for TensorBuffer.
        int[] shape = Arrays.stream(outputTensor.shape()).mapToInt(l -> (int)l).toArray();
        DataType dataType = TypeMapper.toDataType(outputTensor.dtype());
        TensorBuffer outputBuffer = TensorBuffer.createFixedSize(shape, dataType);
        // The data is read as a float array whatever dtype was mapped above.
        outputBuffer.loadArray(outputTensor.getDataAsFloatArray());

        // A TensorBuffer holder takes this new buffer as its value, while a TensorImage holder
        // loads it.
        output.loadTensorBuffer(outputBuffer);
    }
}
