package app.model.tensor.processing;

import app.model.tensor.TensorData;

import org.nelbds.nglite.exception.NGLiteException;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.common.TensorOperator;
import org.tensorflow.lite.support.common.TensorProcessor;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

/**
 * Applies its operators, in the order added, to the values of a TensorData.
 */
public class ImageProcessor<T extends TensorData> {
    private final TensorProcessor processor;

    private ImageProcessor(TensorProcessor processor) {
        this.processor = processor;
    }

    /**
     * Copies the data's values into a FLOAT32 TensorBuffer, applies the operators and loads the
     * result back into data.
     * @throws NGLiteException if the data's type holds no TensorBuffer
     */
    public T process(T data) throws NGLiteException {
        TensorBuffer buffer = TensorBuffer.createFixedSize(data.getShape(), DataType.FLOAT32);
        buffer.loadArray(data.getFloatArray());
        data.loadTensorBuffer(this.processor.process(buffer));
        return data;
    }

    public static class ProcessorBuilder<T extends TensorData> {
        private final TensorProcessor.Builder builder = new TensorProcessor.Builder();

        public ProcessorBuilder<T> add(TensorOperator operator) {
            this.builder.add(operator);
            return this;
        }

        public ImageProcessor<T> build() {
            return new ImageProcessor<>(this.builder.build());
        }
    }
}
