package app.model.loaded.pytorch;

import org.pytorch.Module;

/**
 * A loaded PyTorch module; close() destroys it.
 */
public class PyTorchModel implements AutoCloseable {
    public final Module module;

    public PyTorchModel(Module module) {
        this.module = module;
    }

    @Override
    public void close() {
        this.module.destroy();
    }
}
