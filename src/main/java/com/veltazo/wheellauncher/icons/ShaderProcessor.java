/*
 * Runs a small per-pixel arithmetic program, read from an icon pack's shader XML, over an icon
 * bitmap. parseShader turns each exec tag into a ShaderOp through parseOp and wraps the list in a
 * ShaderState. applyShader splits a bitmap into float channels and runs each op against the input,
 * a scratch buffer and the output channels. It then packs the clamped output into a new bitmap.
 * The working arrays live in the ShaderState, and each applyShader call overwrites them.
 */
package com.veltazo.wheellauncher.icons;

import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import org.xmlpull.v1.XmlPullParser;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ShaderProcessor {
    /**
     * Upper bound on the pixels in one processed icon, and the length of every ShaderState array.
     * loadPack overwrites it before building a state.
     */
    public static int maxPixels = 36864;

    // On a parse error the fields read so far are kept; an unknown mode leaves opcode 0, which is skipped.
    private static ShaderOp parseOp(String target, String mode, String value) {
        // The mode letter W, M, D, A or S picks opcode 1 to 5, which applyShader runs as
        // overwrite, multiply, divide, add and subtract. t is B or O plus a channel letter. v is a
        // source letter plus a channel letter, H or I, or else a plain number. For example, t="OR"
        // m="M" v="IH" multiplies output red by the input's mean.
        int opcode = 0;
        int targetKind = 2;
        int targetIndex = 0;
        int sourceKind = 0;
        int operandKind = 2;
        int operandIndex = 0;
        float constant = 0;

        try {
            switch (mode.charAt(0)) {
                case 'W':
                    opcode = 1;
                    break;
                case 'M':
                    opcode = 2;
                    break;
                case 'D':
                    opcode = 3;
                    break;
                case 'A':
                    opcode = 4;
                    break;
                case 'S':
                    opcode = 5;
                    break;
                default:
                    throw new Exception();
            }

            switch (target.charAt(0)) {
                case 'B':
                    targetKind = 1;
                    break;
                case 'O':
                    targetKind = 2;
                    break;
                default:
                    throw new Exception();
            }

            switch (target.charAt(1)) {
                case 'A':
                    targetIndex = 0;
                    break;
                case 'R':
                    targetIndex = 1;
                    break;
                case 'G':
                    targetIndex = 2;
                    break;
                case 'B':
                    targetIndex = 3;
                    break;
                default:
                    throw new Exception();
            }

            switch (value.charAt(0)) {
                case 'B':
                    sourceKind = 1;
                    break;
                case 'I':
                    sourceKind = 0;
                    break;
                case 'O':
                    sourceKind = 2;
                    break;
                default:
                    // A value such as "1.5" sets the constant, and operand kind 3 skips the
                    // channel letter below. A value that is neither a letter nor a number throws
                    // here, leaving operandKind 2 with input channel 0 as the operand.
                    constant = Float.parseFloat(value);
                    operandKind = 3;
                    break;
            }

            if (operandKind != 3) {
                switch (value.charAt(1)) {
                    case 'A':
                        operandIndex = 0;
                        break;
                    case 'R':
                        operandIndex = 1;
                        break;
                    case 'G':
                        operandIndex = 2;
                        break;
                    case 'B':
                        operandIndex = 3;
                        break;
                    case 'H':
                        // mean of the source
                        operandKind = 0;
                        break;
                    case 'I':
                        // per-pixel average of the source
                        operandKind = 1;
                        break;
                    default:
                        throw new Exception();
                }
            }
        } catch (Exception e) {
            // keep what was parsed so far
        }
        return new ShaderOp(opcode, targetKind, targetIndex, sourceKind, operandKind, operandIndex, constant);
    }

    /**
     * Each pixel's (R+G+B)/3 is weighted by its alpha and the total is divided by the summed
     * alpha. Pixels (alpha 255, gray 100) and (alpha 0, gray 200) give 25500 / 255 = 100, so
     * transparent pixels do not count.
     */
    private static float getMean(float[][] channels, int l) {
        double sum = 0;
        double weight = 0;

        for (int j = 0; j < l; j++) {
            double sample = channels[0][j] * (channels[1][j] + channels[2][j] + channels[3][j]) / 3;
            sum += sample;
            double alpha = channels[0][j];
            weight += alpha;
        }
        return (float) (sum / weight);
    }

    /**
     * Writes each pixel's unweighted (R+G+B)/3, ignoring alpha, into the first l entries of out.
     */
    private static void getAverage(float[] out, float[][] in, int l) {
        for (int j = 0; j < l; j++) {
            out[j] = (in[1][j] + in[2][j] + in[3][j]) / 3;
        }
    }

    /**
     * Reads from the parser's current position to the end and keeps only exec tags with exactly
     * three attributes. Any parser exception discards the whole program and returns null.
     */
    static ShaderState parseShader(XmlResourceParser xpp) {
        List<ShaderOp> ops = new LinkedList<>();
        try {
            int type = xpp.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    if (xpp.getName().compareTo("exec") == 0 && xpp.getAttributeCount() == 3) {
                        ShaderOp op = parseOp(
                                xpp.getAttributeValue(null, "t"),
                                xpp.getAttributeValue(null, "m"),
                                xpp.getAttributeValue(null, "v"));
                        if (op != null)
                            ops.add(op);
                    }
                }
                type = xpp.next();
            }
        } catch (Exception e) {
            return null;
        }
        return new ShaderState(ops);
    }

    /**
     * Returns the original drawable when no bitmap is available, or when the bitmap is still too
     * large after scaling. Otherwise it returns a new BitmapDrawable at the default density.
     */
    static Drawable applyShader(Drawable drawable, ShaderState shaderState, int iconWidth, int iconHeight) {
        List<ShaderOp> ops = shaderState.ops;
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // A drawable that is not a BitmapDrawable is rendered into a fresh ARGB_8888 bitmap of
            // the requested icon size.
            bitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            drawable.setBounds(0, 0, iconWidth, iconHeight);
            drawable.draw(canvas);
        }
        if (bitmap == null)
            return drawable;

        int size = bitmap.getWidth() * bitmap.getHeight();
        if (size > maxPixels) {
            // An oversized bitmap is scaled to the icon size. With maxPixels at 9216, a 192x192
            // bitmap (36864 pixels) becomes 96x96 for 96-pixel icons and then passes the next
            // check.
            bitmap = Bitmap.createScaledBitmap(bitmap, iconWidth, iconHeight, true);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int length = width * height;
        // This check also keeps the pixel count within the ShaderState arrays, which were sized to
        // maxPixels when the state was built.
        if (length > maxPixels) {
            return drawable;
        }

        int[] pxRaster = shaderState.pixels;
        float[][] input = shaderState.inputChannels;
        float[][] buffer = shaderState.bufferChannels;
        float[][] output = shaderState.outputChannels;

        float[] inputAverage = shaderState.inputAverage;
        float[] bufferAverage = shaderState.bufferAverage;
        float[] outputAverage = shaderState.outputAverage;

        int j, k;
        int mask = 0xFF;
        // operand array
        float[] A = null;
        // target array
        float[] C = null;
        // scalar operand
        float D = 0;

        float inputMean = 0;
        float outputMean = 0;
        float bufferMean = 0;
        // Each mean or average is computed at most once until its source is written. Input is
        // never a target, so its cached values stay valid for the whole run.
        int inputMeanCached = 0;
        int outputMeanCached = 0;
        int bufferMeanCached = 0;
        int inputAverageCached = 0;
        int bufferAverageCached = 0;
        int outputAverageCached = 0;

        // Pixels are read row by row with stride width, so pixel (x, y) lands at index y * width +
        // x.
        bitmap.getPixels(pxRaster, 0, width, 0, 0, width, height);

        for (int i = 0; i < length; i++) {
            // Index 0 holds alpha and indices 1 to 3 hold red, green and blue, each 0 to 255. For
            // 0x80FF4000 they are 128, 255, 64 and 0.
            input[3][i] = (pxRaster[i]) & mask;
            input[2][i] = (pxRaster[i] >> 8) & mask;
            input[1][i] = (pxRaster[i] >> 16) & mask;
            input[0][i] = (pxRaster[i] >> 24) & mask;
        }

        for (ShaderOp op : ops) {
            if (op.opcode == 0) {
                continue;
            }

            // Operand kind 0 loads the source's alpha-weighted mean into the scalar D.
            if (op.operandKind == 0) {
                switch (op.sourceKind) {
                    case 0:
                        if (inputMeanCached == 0) {
                            inputMean = getMean(input, length);
                            inputMeanCached = 1;
                        }
                        D = inputMean;
                        break;
                    case 1:
                        if (bufferMeanCached == 0) {
                            bufferMean = getMean(buffer, length);
                            bufferMeanCached = 1;
                        }
                        D = bufferMean;
                        break;
                    case 2:
                        if (outputMeanCached == 0) {
                            outputMean = getMean(output, length);
                            outputMeanCached = 1;
                        }
                        D = outputMean;
                        break;
                }
            }
            // Operand kind 1 points A at the source's per-pixel average, computing it into the
            // preallocated array on first use.
            if (op.operandKind == 1) {
                switch (op.sourceKind) {
                    case 0:
                        if (inputAverageCached == 0) {
                            getAverage(inputAverage, input, length);
                            inputAverageCached = 1;
                        }
                        A = inputAverage;
                        break;
                    case 1:
                        if (bufferAverageCached == 0) {
                            getAverage(bufferAverage, buffer, length);
                            bufferAverageCached = 1;
                        }
                        A = bufferAverage;
                        break;
                    case 2:
                        if (outputAverageCached == 0) {
                            getAverage(outputAverage, output, length);
                            outputAverageCached = 1;
                        }
                        A = outputAverage;
                        break;
                }
            }

            // Operand kind 2 points A directly at one channel of the source, without a copy.
            if (op.operandKind == 2) {
                switch (op.sourceKind) {
                    case 0:
                        A = input[op.operandIndex];
                        break;
                    case 1:
                        A = buffer[op.operandIndex];
                        break;
                    case 2:
                        A = output[op.operandIndex];
                        break;
                }
            }
            if (op.operandKind == 3)
                D = op.constant;

            switch (op.targetKind) {
                case 1:
                    C = buffer[op.targetIndex];
                    break;
                case 2:
                    C = output[op.targetIndex];
                    break;
            }

            // Opcode 1 overwrites the target with the scalar or the operand array. Opcodes 2 to 5
            // multiply, divide, add or subtract element by element over the first length entries.
            switch (op.opcode) {
                case 1:
                    if (op.operandKind == 0 || op.operandKind == 3)
                        Arrays.fill(C, D);
                    if (op.operandKind == 1 || op.operandKind == 2)
                        System.arraycopy(A, 0, C, 0, length);
                    break;
                case 2:
                    if (op.operandKind == 0 || op.operandKind == 3) {
                        for (k = 0; k < length; k++)
                            C[k] *= D;
                    }
                    if (op.operandKind == 1 || op.operandKind == 2) {
                        for (k = 0; k < length; k++)
                            C[k] *= A[k];
                    }
                    break;
                case 3:
                    if (op.operandKind == 0 || op.operandKind == 3) {
                        // The reciprocal is taken once so the loop can multiply instead of divide.
                        // The next op reloads D, so the reciprocal does not carry over.
                        D = 1 / D;
                        for (k = 0; k < length; k++)
                            C[k] *= D;
                    }
                    if (op.operandKind == 1 || op.operandKind == 2) {
                        for (k = 0; k < length; k++)
                            C[k] /= A[k];
                    }
                    break;
                case 4:
                    if (op.operandKind == 0 || op.operandKind == 3) {
                        for (k = 0; k < length; k++)
                            C[k] += D;
                    }
                    if (op.operandKind == 1 || op.operandKind == 2) {
                        for (k = 0; k < length; k++)
                            C[k] += A[k];
                    }
                    break;
                case 5:
                    if (op.operandKind == 0 || op.operandKind == 3) {
                        for (k = 0; k < length; k++)
                            C[k] -= D;
                    }
                    if (op.operandKind == 1 || op.operandKind == 2) {
                        for (k = 0; k < length; k++)
                            C[k] -= A[k];
                    }
                    break;
            }

            // the target changed, so its cached mean and average are stale
            switch (op.targetKind) {
                case 1:
                    bufferMeanCached = 0;
                    bufferAverageCached = 0;
                    break;
                case 2:
                    outputMeanCached = 0;
                    outputAverageCached = 0;
                    break;
            }
        }

        // Each output channel is truncated to an int, clamped to 0..255, then packed as alpha,
        // red, green and blue. Output 300, -5, 12.7, 255 becomes 255, 0, 12, 255, which is
        // 0xFF000CFF.
        for (j = 0; j < length; j++) {
            int w = (int) output[0][j];
            int x = (int) output[1][j];
            int y = (int) output[2][j];
            int z = (int) output[3][j];

            if (w > mask) w = mask;
            else if (w < 0) w = 0;
            if (x > mask) x = mask;
            else if (x < 0) x = 0;
            if (y > mask) y = mask;
            else if (y < 0) y = 0;
            if (z > mask) z = mask;
            else if (z < 0) z = 0;

            pxRaster[j] = w << 8 | x;
            pxRaster[j] = pxRaster[j] << 8 | y;
            pxRaster[j] = pxRaster[j] << 8 | z;
        }
        // The result takes the first width*height entries of the shared raster. It keeps the
        // source bitmap's config where one is known and falls back to ARGB_8888 otherwise.
        Bitmap b = Bitmap.createBitmap(pxRaster, width, height, (bitmap.getConfig() == null) ? Bitmap.Config.ARGB_8888 : bitmap.getConfig());
        b.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        return new BitmapDrawable(null, b);
    }
}
