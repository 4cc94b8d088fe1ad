/*
 * Scans a parsed shader's ops once to decide which optional working arrays ShaderState must
 * allocate. Buffer channels are needed when any op reads or writes the buffer. A per-pixel average
 * array is needed for each source that some op uses with operand kind 1. Ops with opcode 0 are
 * skipped here, just as applyShader never runs them.
 */
package com.veltazo.wheellauncher.icons;

import java.util.List;

class ShaderFlags {
    final boolean needsInputAverage, needsBufferChannels, needsBufferAverage, needsOutputAverage;

    ShaderFlags(List<ShaderOp> ops) {
        boolean needsInputAverage = false, needsBufferChannels = false, needsBufferAverage = false, needsOutputAverage = false;
        for (ShaderOp op : ops) {
            if (op.opcode == 0)
                continue;
            if (op.targetKind == 1 || op.sourceKind == 1) {
                needsBufferChannels = true;
            }
            if (op.operandKind == 1) {
                switch (op.sourceKind) {
                    case 0:
                        needsInputAverage = true;
                        break;
                    case 1:
                        needsBufferAverage = true;
                        break;
                    case 2:
                        needsOutputAverage = true;
                        break;
                }
            }
        }
        this.needsInputAverage = needsInputAverage;
        this.needsBufferChannels = needsBufferChannels;
        this.needsBufferAverage = needsBufferAverage;
        this.needsOutputAverage = needsOutputAverage;
    }
}
