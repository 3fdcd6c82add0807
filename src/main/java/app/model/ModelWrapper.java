package app.model;

import app.model.error.ModelLoadException;
import app.model.loaded.LoadedModel;
import app.model.loaded.pytorch.PyTorchModel;
import app.model.tensor.TensorData;
import app.model.tensor.processing.ImageProcessor;
import app.model.tensor.processing.NormalizeOp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import org.nelbds.nglite.exception.NGLiteException;
import org.pytorch.Module;
import org.tensorflow.lite.gpu.GpuDelegate;
import org.tensorflow.lite.support.common.SupportPreconditions;

/**
 * Wrapper returned for an inference delegate. The wrapped object is not kept.
 * @param <T> the type of the delegate
 */
public class ModelWrapper<T> {
    /**
     * The constructor stores nothing, so holding the wrapper does not keep the delegate reachable.
     */
    public ModelWrapper(T value) {}

    /**
     * A factory class for creating delegates, image processors and loaded models.
     */
    public static class ModelFactory {
        /**
         * Create a GPU delegate.
         * @return a wrapper for the GPU delegate
         * @throws ModelLoadException if TensorFlow Lite Delegate is not found
         */
        public static ModelWrapper createGpuDelegate() throws ModelLoadException {
            try {
                // Probing for the Delegate class by name turns a missing class into a
                // ModelLoadException instead of a failure when GpuDelegate is constructed.
                Class.forName("org.tensorflow.lite.Delegate");
            } catch( ClassNotFoundException e ) {
                throw new ModelLoadException("TensorFlow Lite Delegate is not found. The current versionof TensorFlow Lite is not good.");
            }
            // Default GPU delegate options are used; no field is set.
            GpuDelegate.Options options = new GpuDelegate.Options();
            GpuDelegate delegate = new GpuDelegate(options);
            return new ModelWrapper<>(delegate);
        }

        /**
         * Create a simple image processor.
         * @param <T> the type of the image data
         * @return a simple image processor
         */
        public static <T extends TensorData> ImageProcessor<T> createImageProcessor() {
            // Each call builds a new processor whose only step is a NormalizeOp built with 0.0 and
            // 1.0.
            return new ImageProcessor.ProcessorBuilder<T>()
                    .add(new NormalizeOp<>(0.0F, 1.0F))
                    .build();
        }

        /**
         * Load a TF Lite model from the assets folder.
         * @param context the application context
         * @param path the path to the model file
         * @param options the inference options
         * @param quantized whether the model is quantized: input pixels are written as bytes, not floats
         * @return the loaded model
         * @throws NGLiteException if an error occurs while loading the model
         * @throws IOException if an error occurs while reading the model file
         */
        public static LoadedModel loadTfLiteFromAssets(
                @NonNull Context context,
                @NonNull String path,
                @NonNull LoadedModel.Options options,
                @NonNull boolean quantized
        ) throws NGLiteException, IOException {
            // TF_LITE makes ModelRunner cast handle.value to MappedByteBuffer, so the handle must
            // hold the mapped model.
            LoadedModel.Settings config = new LoadedModel.Settings(LoadedModel.Backend.TF_LITE, options, quantized);
            LoadedModel.ModelHandle handle = new LoadedModel.ModelHandle();
            // checkNotNull throws a NullPointerException carrying this message.
            SupportPreconditions.checkNotNull(context, "Context should not be null.");
            SupportPreconditions.checkNotNull(path, "File path cannot be null.");

            // openFd works only for assets stored uncompressed in the APK.
            try (
                    AssetFileDescriptor fileDescriptor = context.getAssets().openFd(path);
                    FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
                FileChannel fileChannel = inputStream.getChannel();
                // The asset sits inside the APK file, so the mapping starts at the asset's offset
                // and spans its declared length rather than the whole file.
                long startOffset = fileDescriptor.getStartOffset();
                long declaredLength = fileDescriptor.getDeclaredLength();
                // The mapping stays valid after try-with-resources closes the channel and streams.
                handle.value = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
            }

            return new LoadedModel(path, config, handle);
        }

        /**
         * Load a PyTorch model from the assets folder.
         * @param context the application context
         * @param path the path to the model file
         * @param options the inference options
         * @param quantized whether the model is quantized: input pixels are written as bytes, not floats
         * @return the loaded model
         * @throws NGLiteException if an error occurs while loading the model
         * @throws IOException if an error occurs while reading the model file
         */
        public static LoadedModel loadPyTorchModel(
                @NonNull Context context,
                @NonNull String path,
                @NonNull LoadedModel.Options options,
                @NonNull boolean quantized
        ) throws NGLiteException, IOException {
            // PT_MOBILE makes ModelRunner cast handle.value to PyTorchModel.
            LoadedModel.Settings config = new LoadedModel.Settings(LoadedModel.Backend.PT_MOBILE, options, quantized);
            LoadedModel.ModelHandle handle = new LoadedModel.ModelHandle();
            String absolutePath = null;

            // Module.load needs a file path, so the asset is copied to internal storage unless already there
            File modelFile = new File(context.getFilesDir(), path);
            // An existing non-empty copy is reused as is; its contents are never compared with the
            // asset.
            if (modelFile.exists() && modelFile.length() > 0) {
                absolutePath = modelFile.getAbsolutePath();
            } else {
                try (InputStream inputStream = context.getAssets().open(path);
                     OutputStream outputStream = new FileOutputStream(modelFile)) {
                    // Copies in 4096-byte chunks, writing only the bytes read, since the last
                    // chunk is usually partial.
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();
                    absolutePath = modelFile.getAbsolutePath();
                } catch (IOException e) {
                    // A partial copy is removed so that a later load copies the asset again.
                    modelFile.delete();
                    throw e;
                }
            }
            // Module.load reads from the copy in internal storage, not from the asset.
            Module module = Module.load(absolutePath);
            handle.value = new PyTorchModel(module);

            return new LoadedModel(path, config, handle);
        }
    }
}
