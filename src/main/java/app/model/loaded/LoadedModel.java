package app.model.loaded;

/**
 * A model loaded for one backend: its settings and the handle that ModelRunner reads.
 */
public class LoadedModel {
    public enum Backend { TF_LITE, PT_MOBILE }

    public enum Options { CPU, GPU }

    public static class Settings {
        public final Backend backend;
        public final Options options;
        public final boolean quantized;

        public Settings(Backend backend, Options options, boolean quantized) {
            this.backend = backend;
            this.options = options;
            this.quantized = quantized;
        }
    }

    /**
     * Holds a MappedByteBuffer for TF_LITE or a PyTorchModel for PT_MOBILE.
     */
    public static class ModelHandle {
        public Object value;
    }

    public final Settings settings;
    public final ModelHandle handle;

    public LoadedModel(String path, Settings settings, ModelHandle handle) {
        this.settings = settings;
        this.handle = handle;
    }
}
