/*
 * Engine stand-in for PyTorch Mobile's native peer, under the jar's own class name so that it is
 * found first: the native engine has no build for this machine. It reads the model file, and
 * forward hands back its first input.
 */
package org.pytorch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

class NativePeer implements INativePeer {
    private boolean reset;

    NativePeer(String moduleAbsolutePath, Map<String, String> extraFiles, Device device) {
        try {
            Files.readAllBytes(Paths.get(moduleAbsolutePath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void resetNative() {
        this.reset = true;
    }

    @Override
    public IValue forward(IValue... inputs) {
        if (this.reset) {
            throw new IllegalStateException("Module has been destroyed.");
        }
        return inputs[0];
    }

    @Override
    public IValue runMethod(String methodName, IValue... inputs) {
        throw new UnsupportedOperationException(methodName);
    }
}
