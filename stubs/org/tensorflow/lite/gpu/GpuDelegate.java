/*
 * Device stand-in for TensorFlow Lite's GPU delegate: there is no GPU or native delegate here.
 */
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
    public static class Options {
    }

    public GpuDelegate(Options options) {
    }

    @Override
    public long getNativeHandle() {
        return 0;
    }
}
