/*
 * Holds one shader instruction as built by parseOp and run by applyShader. Opcode 0 means skipped.
 * Kinds 0, 1 and 2 select input, buffer and output, and indices 0 to 3 select alpha, red, green
 * and blue.
 */
package com.veltazo.wheellauncher.icons;

class ShaderOp {
    final int opcode;
    final int targetKind;
    final int targetIndex;
    final int sourceKind;
    final int operandKind;
    final int operandIndex;
    final float constant;

    ShaderOp(int opcode, int targetKind, int targetIndex, int sourceKind, int operandKind, int operandIndex, float constant) {
        this.opcode = opcode;
        this.targetKind = targetKind;
        this.targetIndex = targetIndex;
        this.sourceKind = sourceKind;
        this.operandKind = operandKind;
        this.operandIndex = operandIndex;
        this.constant = constant;
    }
}
