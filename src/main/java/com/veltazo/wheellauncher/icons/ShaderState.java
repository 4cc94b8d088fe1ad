/*
 * Holds a parsed shader program together with the working arrays that applyShader reuses on every
 * call, all sized to ShaderProcessor.maxPixels at construction. The raster, input and output
 * arrays are always allocated. Buffer channels and each average array are allocated only when
 * ShaderFlags finds an op that needs them, and stay null otherwise.
 */
package com.veltazo.wheellauncher.icons;

import java.util.List;

class ShaderState {
    final List<ShaderOp> ops;
    final ShaderFlags flags;
    final int[] pixels;
    final float[][] inputChannels;
    final float[][] outputChannels;
    final float[][] bufferChannels;
    final float[] inputAverage;
    final float[] bufferAverage;
    final float[] outputAverage;

    ShaderState(List<ShaderOp> ops) {
        this.ops = ops;
        flags = new ShaderFlags(ops);
        pixels = new int[ShaderProcessor.maxPixels];
        inputChannels = new float[4][ShaderProcessor.maxPixels];
        outputChannels = new float[4][ShaderProcessor.maxPixels];
        if (flags.needsBufferChannels) {
            bufferChannels = new float[4][ShaderProcessor.maxPixels];
        } else {
            bufferChannels = null;
        }
        if (flags.needsInputAverage) {
            inputAverage = new float[ShaderProcessor.maxPixels];
        } else {
            inputAverage = null;
        }
        if (flags.needsBufferAverage) {
            bufferAverage = new float[ShaderProcessor.maxPixels];
        } else {
            bufferAverage = null;
        }
        if (flags.needsOutputAverage) {
            outputAverage = new float[ShaderProcessor.maxPixels];
        } else {
            outputAverage = null;
        }
    }
}
