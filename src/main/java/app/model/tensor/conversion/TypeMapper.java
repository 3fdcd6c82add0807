package app.model.tensor.conversion;

import org.nelbds.nglite.exception.NGLiteException;
import org.pytorch.DType;
import org.tensorflow.lite.DataType;

/**
 * Maps PyTorch tensor types to TF Lite data types.
 */
public class TypeMapper {
    /**
     * @throws NGLiteException for FLOAT64, which TF Lite lacks
     */
    public static DataType toDataType(DType type) throws NGLiteException {
        return switch (type) {
            case UINT8 -> DataType.UINT8;
            case INT8 -> DataType.INT8;
            case INT32 -> DataType.INT32;
            case FLOAT32 -> DataType.FLOAT32;
            case INT64 -> DataType.INT64;
            default -> throw new NGLiteException("Unsupported Operation: toDataType for type " + type);
        };
    }
}
