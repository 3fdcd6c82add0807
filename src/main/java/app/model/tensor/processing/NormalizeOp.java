package app.model.tensor.processing;

import app.model.tensor.TensorData;

/**
 * The support library's NormalizeOp, (v - mean) / stddev, typed for an ImageProcessor of T.
 */
public class NormalizeOp<T extends TensorData> extends org.tensorflow.lite.support.common.ops.NormalizeOp {
    public NormalizeOp(float mean, float stddev) {
        super(mean, stddev);
    }
}
