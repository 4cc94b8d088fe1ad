/*
 * Decodes images from files or content URIs at a reduced power-of-two sample size, then crops,
 * scales or rounds the result. decodeCenterCrop builds on decodeSampledFile, and loadThumbnail
 * builds on decodeSampledUri plus the private toCircle. Each decoder reads only the bounds first,
 * picks the sample size from them, then opens the source again for the real decode, so the pixels
 * are only decoded at the reduced size. Every method returns a new bitmap or null, and nothing is
 * cached between calls.
 */
package com.veltazo.wheellauncher.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;

import com.veltazo.wheellauncher.contacts.IoUtils;
import com.veltazo.wheellauncherfull.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class BitmapDecoder {

    /**
     * Returns null if the file is missing. The stream is opened twice because the bounds pass
     * consumes it.
     */
    public static Bitmap decodeSampledFile(File file, int reqWidth, int reqHeight) {
        Bitmap result;
        try {
            // Decode bounds only
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            InputStream in = new FileInputStream(file);
            // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
            // outHeight in options.
            BitmapFactory.decodeStream(in, null, options);
            IoUtils.closeQuietly(in);

            // Calculate sample size
            int inSampleSize = 1;
            // Keeps doubling while a further halving still leaves both sides at or above the
            // request. For example, 4000x3000 with a 500x500 request stops at 4 and gives about
            // 1000x750.
            while (true) {
                // With a positive request, a failed bounds pass leaves both sides at -1, so -1 / 1
                // / 2 is 0, the test breaks at once, and inSampleSize stays 1.
                if (options.outWidth / inSampleSize / 2 < reqWidth || options.outHeight / inSampleSize / 2 < reqHeight) {
                    break;
                }

                inSampleSize *= 2;
            }

            // Decode actual image
            options = new BitmapFactory.Options();
            // A fresh Options object is needed so inJustDecodeBounds is false again and real
            // pixels are produced.
            options.inSampleSize = inSampleSize;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            in = new FileInputStream(file);
            // BitmapFactory can still return null here when the data is not a decodable image, so
            // callers must handle null.
            result = BitmapFactory.decodeStream(in, null, options);
            IoUtils.closeQuietly(in);
        } catch (FileNotFoundException e) {
            // Only a missing or unopenable file is caught here; an OutOfMemoryError from the
            // decode is not caught, unlike in decodeSampledUri.
            result = null;
        }
        return result;
    }

    /**
     * Like decodeSampledFile, but with one square minimum size. Returns null on a missing stream
     * or OutOfMemoryError.
     */
    public static Bitmap decodeSampledUri(Uri uri, Context context, int requiredSize) {
        // Declared outside the try so the finally block can close whichever stream was opened
        // last.
        InputStream ins = null;
        Bitmap result;
        try {
            BitmapFactory.Options options;
            ins = context.getContentResolver().openInputStream(uri);
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(ins, null, options);
            int inSampleSize = 1;
            // Same power-of-two rule: stops before either side would drop below requiredSize.
            while (options.outWidth / inSampleSize / 2 >= requiredSize && options.outHeight / inSampleSize / 2 >= requiredSize) {
                inSampleSize *= 2;
            }
            // The bounds pass consumed the first stream, so it is closed and the URI is opened
            // again for the real decode.
            IoUtils.closeQuietly(ins);
            ins = context.getContentResolver().openInputStream(uri);
            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            result = BitmapFactory.decodeStream(ins, null, options);
        } catch (OutOfMemoryError | FileNotFoundException e) {
            result = null;
        } finally {
            // Closes the second stream, or the first one again if opening the second failed; a
            // repeated close is ignored by closeQuietly.
            IoUtils.closeQuietly(ins);
        }

        return result;

    }

    /**
     * Draws an oval inscribed in the bitmap's bounds, so the corners stay transparent. It is a
     * true circle only for square input, as loadThumbnail supplies.
     */
    private static Bitmap toCircle(Bitmap bitmap) {
        // The output has an alpha channel, so pixels outside the oval stay fully transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        BitmapShader shader;
        // CLAMP only affects pixels beyond the source bounds, which the oval never reaches because
        // it spans exactly the bitmap.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        // Anti-aliasing blends the pixels on the oval's edge instead of leaving a jagged outline.
        paint.setAntiAlias(true);
        paint.setShader(shader);
        RectF rectF = new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight());
        Canvas c = new Canvas(output);
        // No matrix is set on the shader, so source pixels land one to one on the output and only
        // the area inside the oval is painted.
        c.drawOval(rectF, paint);
        return output;
    }

    /**
     * Crops the centre to the target aspect ratio, then scales to exactly dstWidth x dstHeight.
     * Returns null if the file cannot be decoded.
     */
    public static Bitmap decodeCenterCrop(String pathName, int dstWidth, int dstHeight) {
        Bitmap scaledBitmap = null;
        // Double division keeps fractional ratios; with integer division 4:3 and 1:1 would both
        // come out as 1.
        double dstRatio = (double) dstWidth / (double) dstHeight;
        File imageFile = new File(pathName);
        // Sampling by the target size keeps the decoded image at least as large as the target
        // whenever the source is, so the final scale is usually downward.
        Bitmap image = decodeSampledFile(imageFile, dstWidth, dstHeight);
        if (image != null) {
            int width = image.getWidth();
            int height = image.getHeight();
            double aspect = (double) width / (double) height;
            int xOffset = 0;
            int yOffset = 0;
            // For example, a 1000x750 image with a 500x500 target crops to 750x750 at xOffset 125,
            // then scales down.
            if (dstRatio > aspect) {
                // Crop on Y axis
                height = (int) (width / dstRatio);
                yOffset = (image.getHeight() - height) / 2;
            } else if (dstRatio < aspect) {
                // Crop on X axis
                width = (int) (height * dstRatio);
                xOffset = (image.getWidth() - width) / 2;
            }

            // Equal ratios skip both branches and keep the whole image; the int casts truncate, so
            // a cropped side can be one pixel shorter than the exact ratio gives.
            Bitmap cropBitmap = Bitmap.createBitmap(image, xOffset, yOffset, width, height);
            scaledBitmap = Bitmap.createScaledBitmap(cropBitmap, dstWidth, dstHeight, true);
            // createScaledBitmap may return its input when no scaling is needed, so only a
            // separate crop is recycled.
            if (scaledBitmap != cropBitmap) {
                cropBitmap.recycle();
            }
        }
        return scaledBitmap;
    }

    /**
     * Returns null for a null context, a null or empty URI, or an undecodable image; otherwise
     * returns a centred square no larger than thumb_size.
     */
    public static Bitmap loadThumbnail(Context context, Uri loadUri, boolean circular) {
        if (context == null || loadUri == null || IoUtils.isEmpty(loadUri.toString())) {
            return null;
        }
        Bitmap bitmap;
        // thumb_size, in pixels, serves both as the sampling minimum and as the largest side of
        // the final square.
        int requiredSize = context.getResources().getDimensionPixelSize(R.dimen.thumb_size);

        bitmap = decodeSampledUri(loadUri, context, requiredSize);

        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int size = Math.min(w, h);
            // Skips work only when the image is already square and no larger than the target.
            if (!(w == h && size <= requiredSize)) {
                int x = 0;
                int y = 0;
                // Half the difference centres the square on the longer side; a 200x320 portrait
                // image gives diff 60, so the square starts at y=60.
                int diff = Math.abs(w - h) / 2;
                if (w > h) {
                    x = diff;
                } else if (w < h) {
                    y = diff;
                }

                Matrix matrix = new Matrix();
                // Scales down only; a smaller square is kept at its own size. For example, 300x200
                // with a 150 target crops x=50 to 200x200 and scales by 0.75 to 150x150.
                if (size > requiredSize) {
                    float scale = (float) requiredSize / (float) size;
                    matrix.setScale(scale, scale);
                }

                // With an identity matrix this only crops; when a scale is set, the filter flag
                // smooths the resized pixels.
                bitmap = Bitmap.createBitmap(bitmap, x, y, size, size, matrix, true);
            }

            // The rounding step also runs when cropping was skipped, since that path already has a
            // square bitmap.
            if (circular) {
                bitmap = toCircle(bitmap);
            }
        }
        return bitmap;
    }
}
