/*
 * Engine stand-in for TensorFlow Lite's Interpreter: the native engine has no build for this
 * machine. The model is read as little-endian 32-bit ints, the shape of input tensor 0, and a run
 * copies each input's bytes into its output.
 */
package org.tensorflow.lite;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Map;

public class Interpreter implements AutoCloseable {
    private final int[] inputShape;
    private boolean closed;

    public Interpreter(ByteBuffer model) {
        IntBuffer ints = model.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        this.inputShape = new int[ints.remaining()];
        ints.get(this.inputShape);
    }

    /**
     * Copies the input's bytes from index 0, whatever its position, into the output, as many as
     * fit.
     */
    public void run(Object input, Object output) {
        if (this.closed) {
            throw new IllegalStateException("Interpreter has been closed.");
        }
        ByteBuffer from = (ByteBuffer) input;
        ByteBuffer to = (ByteBuffer) output;
        for (int i = 0; i < from.limit() && to.hasRemaining(); i++) {
            to.put(from.get(i));
        }
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        outputs.forEach((index, output) -> run(inputs[index], output));
    }

    /**
     * A tensor that answers shape() only.
     */
    public Tensor getInputTensor(int index) {
        return (Tensor) Proxy.newProxyInstance(Tensor.class.getClassLoader(), new Class<?>[] { Tensor.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("shape")) {
                        return this.inputShape.clone();
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @Override
    public void close() {
        this.closed = true;
    }
}
