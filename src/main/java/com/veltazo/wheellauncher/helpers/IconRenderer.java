/*
 * Builds launcher icons by drawing layers onto ARGB_8888 canvases or stacking them in
 * LayerDrawables with computed insets. The layers include tinted bases with centered shadowed
 * text, a tinted vector glyph on a background shape, a 2x2 folder grid, a centered overlay and a
 * clipped, shrunken icon. Several methods first rasterize a drawable with drawableToBitmap, so
 * their output takes that drawable's intrinsic size unless a pixel size is passed in. The two text
 * helpers return bitmaps sized to the measured text so callers can center or inset them. All
 * methods are static and share no state.
 */
package com.veltazo.wheellauncher.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.veltazo.wheellauncher.data.WheelData;
import com.veltazo.wheellauncherfull.R;

import common.util.tools.DebugLog;
import common.util.tools.GraphicsUtils;

import java.util.List;

public class IconRenderer {
    /**
     * Output matches the rasterized base's size. The text bitmap is drawn at its own size in a
     * rect built from half-differences, so for a 96x96 base and 40x20 text the rect is (28, 38,
     * 68, 58).
     */
    public static Bitmap composeLabeledIcon(Context context, String text, Drawable base, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        Bitmap bitmap = drawableToBitmap(base);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(GraphicsUtils.colorize(bitmap, color), 0f, 0f, paint);

        // The shadow color blends a fixed color constant with the tint, so the shadow follows the
        // icon's color.
        Bitmap initialsBitmap = createShadowedTextBitmap(
                context,
                text,
                context.getResources().getDimensionPixelSize(R.dimen.contact_text_size),
                Color.WHITE,
                GraphicsUtils.mixColors(-14895433, color));
        canvas.drawBitmap(initialsBitmap, null, new Rect((width - initialsBitmap.getWidth()) / 2, (height - initialsBitmap.getHeight()) / 2, (width + initialsBitmap.getWidth()) / 2, (height + initialsBitmap.getHeight()) / 2), paint);

        return resultBitmap;
    }

    public static Bitmap createLocaleIcon(Context context, int sizePx) {
        Drawable webIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_locale, null);
        // The drawable is wrapped so that setTint also applies to pre-Lollipop vector compat
        // drawables.
        webIcon = DrawableCompat.wrap(webIcon);
        DrawableCompat.setTint(webIcon, context.getResources().getColor(R.color.colorIcon));
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        Bitmap resultBitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        // The background shape is drawn at its intrinsic size from the origin, not scaled to
        // sizePx. A larger shape is cropped and a smaller one leaves transparent edges.
        Drawable shapeDrawable = context.getResources().getDrawable(R.drawable.ic_url_bg);
        Bitmap shapeBitmap = drawableToBitmap(shapeDrawable);
        canvas.drawBitmap(shapeBitmap, 0f, 0f, paint);

        // The cast binds before the division, so the dp value is truncated and then
        // integer-halved. If dpToPx returns 48, the margin is 24 and a 96 px icon gets glyph
        // bounds 24..72.
        int margin = (int) DensityUtils.dpToPx(24, context) / 2;
        webIcon.setBounds(margin, margin, sizePx - margin, sizePx - margin);
        webIcon.draw(canvas);

        return resultBitmap;
    }

    /**
     * Returns iconDrawable itself when there is no sign and no label. Otherwise the icon is at
     * index 0, the sign (if any) at 1, and the label last.
     */
    public static Drawable combineIconLayers(Context context, Drawable iconDrawable, Drawable signDrawable, Bitmap labelBitmap) {
        BitmapDrawable labelDrawable = labelBitmap != null ? new BitmapDrawable(context.getResources(), labelBitmap) : null;
        Drawable resultDrawable = null;
        int layerId;
        if (labelDrawable != null || signDrawable != null) {
            if (labelDrawable == null) {
                Drawable[] layers = new Drawable[]{iconDrawable, signDrawable};
                resultDrawable = new LayerDrawable(layers);
            } else if (signDrawable == null) {
                Drawable[] layers = new Drawable[]{iconDrawable, labelDrawable};
                resultDrawable = new LayerDrawable(layers);
            } else {
                Drawable[] layers = new Drawable[]{iconDrawable, signDrawable, labelDrawable};
                resultDrawable = new LayerDrawable(layers);
            }

            // layerId holds the label's index: 1 when only the label is present, raised to 2 below
            // when a sign sits between icon and label.
            layerId = 1;
        } else {
            return iconDrawable;
        }

        if (signDrawable != null) {
            int marginLeft = context.getResources().getDimensionPixelSize(R.dimen.file_icon_sign_margin_left);
            // The right and bottom insets are what remains of the icon after the margin and the
            // sign's size, so the sign keeps its intrinsic size. For a 48 px icon, 16 px sign and
            // 4 px left margin, the right inset is 28.
            int marginTop = context.getResources().getDimensionPixelSize(R.dimen.file_icon_sign_margin_top);
            ((LayerDrawable) resultDrawable).setLayerInset(1, marginLeft, marginTop, iconDrawable.getIntrinsicWidth() - signDrawable.getIntrinsicWidth() - marginLeft, iconDrawable.getIntrinsicHeight() - signDrawable.getIntrinsicHeight() - marginTop);
            layerId = 2;
        }

        if (labelDrawable != null) {
            // The label is centered horizontally: a 48 px icon and 30 px label give 9 px on each
            // side. Its top inset leaves exactly labelHeight above the bottom margin.
            int marginSideH = (iconDrawable.getIntrinsicWidth() - labelDrawable.getIntrinsicWidth()) / 2;
            int marginBottomH = context.getResources().getDimensionPixelSize(R.dimen.file_icon_text_bottom_margin);
            ((LayerDrawable) resultDrawable).setLayerInset(layerId, marginSideH, iconDrawable.getIntrinsicHeight() - labelDrawable.getIntrinsicHeight() - marginBottomH, marginSideH, marginBottomH);
        }

        return resultDrawable;
    }

    /**
     * The canvas is 36dp square and each cell is 16dp, with the second row and column starting at
     * 20dp, which leaves a 4dp gap. At density 2 the cells span 0..32 and 40..72 of a 72 px
     * bitmap.
     */
    public static Bitmap composeFolderIcon(Context context, List<Bitmap> layers) {
        float dp = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        int size = (int) (36 * dp);
        Bitmap resultBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        int inset = (int) (20 * dp);
        int iconSize = (int) (16 * dp);

        // Up to four bitmaps are placed in a 2x2 grid
        for (int i = 0; i < layers.size(); i++) {
            // Entries past index 3 match no branch and are skipped. A null entry is only logged,
            // and its cell stays transparent.
            if (i == 0) {
                if (layers.get(i) != null) {
                    canvas.drawBitmap(layers.get(i), null, new Rect(0, 0, iconSize, iconSize), paint);
                } else {
                    DebugLog.log("Folder icon composer bitmap is Null", i);
                }
            } else if (i == 1) {
                if (layers.get(i) != null) {
                    canvas.drawBitmap(layers.get(i), null, new Rect(inset, 0, inset + iconSize, iconSize), paint);
                } else {
                    DebugLog.log("Folder icon composer bitmap is Null", i);
                }
            } else if (i == 2) {
                if (layers.get(i) != null) {
                    canvas.drawBitmap(layers.get(i), null, new Rect(0, inset, iconSize, inset + iconSize), paint);
                } else {
                    DebugLog.log("Folder icon composer bitmap is Null", i);
                }
            } else if (i == 3) {
                if (layers.get(i) != null) {
                    canvas.drawBitmap(layers.get(i), null, new Rect(inset, inset, inset + iconSize, inset + iconSize), paint);
                } else {
                    DebugLog.log("Folder icon composer bitmap is Null", i);
                }
            }
        }

        return resultBitmap;
    }

    /**
     * The overlay is scaled into a 36dp square centered on the base, whatever the overlay's own
     * size.
     */
    public static Bitmap overlayCenteredBitmap(Context context, Drawable baseDrawable, Bitmap overlayBitmap) {
        float dp = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        Bitmap baseBitmap = drawableToBitmap(baseDrawable);
        int width = baseBitmap.getWidth();
        int height = baseBitmap.getHeight();
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(baseBitmap, 0f, 0f, paint);
        double fsize = 36d * dp;
        // The cast applies before halving. With width 96 and density 1, margin1 is 60/2 = 30 and
        // margin3 is 132/2 = 66. A base narrower than 36dp gives negative margins, and the canvas
        // crops the overflow.
        int margin1 = (int) (width - fsize) / 2;
        int margin2 = (int) (height - fsize) / 2;
        int margin3 = (int) (width + fsize) / 2;
        int margin4 = (int) (height + fsize) / 2;
        canvas.drawBitmap(overlayBitmap, null, new Rect(margin1, margin2, margin3, margin4), paint);

        return resultBitmap;
    }

    /**
     * The shape fills the whole bounds. The icon is inset by a third of its intrinsic size on
     * every side, so a 48 px icon keeps a 16 px center square when bounds match its size.
     */
    public static Drawable createLayeredInsetIcon(Context context, Drawable iconDrawable, Drawable shapeDrawable) {
        Drawable[] layers = new Drawable[]{shapeDrawable, iconDrawable};
        LayerDrawable result = new LayerDrawable(layers);
        result.setLayerInset(0, 0, 0, 0, 0);
        result.setLayerInset(1, iconDrawable.getIntrinsicWidth() / 3, iconDrawable.getIntrinsicHeight() / 3, iconDrawable.getIntrinsicWidth() / 3, iconDrawable.getIntrinsicHeight() / 3);

        return result;
    }

    public static Bitmap createRoundedIcon(Context context, Bitmap iconBitmap, int sizePx) {
        // A square of side sizePx/√2 has a diagonal of sizePx, so the scaled icon's corners reach
        // just to the edge of a sizePx circle. For 96 px the icon is 67 px.
        int iconSizePx = (int) (sizePx / Math.sqrt(2d));
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        Bitmap resultBitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Drawable shapeDrawable = context.getResources().getDrawable(R.drawable.ic_url_bg);
        Bitmap shapeBitmap = drawableToBitmap(shapeDrawable);
        canvas.drawBitmap(shapeBitmap, 0f, 0f, paint);

        Bitmap clippedIconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconSizePx, iconSizePx, true);

        // Saving and restoring keeps the clip limited to the icon drawing.
        int saveCount = canvas.save();
        Path clipPath = PathParser.createShapePath(iconSizePx, "rounded", context);
        // The offset centers the icon, 14.5 px for 96 and 67. The clip path is shifted by the same
        // amount so it lines up with the bitmap.
        float dx = (sizePx - iconSizePx) / 2f;
        float dy = dx;
        clipPath.offset(dx, dy);
        canvas.clipPath(clipPath, Region.Op.INTERSECT);
        canvas.drawBitmap(clippedIconBitmap, dx, dy, paint);
        canvas.restoreToCount(saveCount);

        return resultBitmap;
    }

    /**
     * A BitmapDrawable yields its own backing bitmap, so callers receive that instance, not a
     * copy.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            // Drawables with no intrinsic size report non-positive values, so these are clamped to
            // 1 px because createBitmap rejects zero sizes.
            width = width > 0 ? width : 1;
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    public static Bitmap createShadowedTextBitmap(Context context, String text, float desiredTextSizePx, int textColor, int shadowColor) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(desiredTextSizePx);
        paint.setColor(textColor);
        // The shadow's blur radius is 2*density with no offset. The bitmap is padded by that
        // amount and the text is drawn density px in from the top-left, so the shadow has room on
        // every side.
        paint.setShadowLayer(2 * WheelData.getInstance(context).density, 0f, 0f, shadowColor);
        paint.setTextAlign(Paint.Align.LEFT);
        // ascent is negative, so negating it gives the distance from the top to the baseline.
        float baseline = -paint.ascent();

        // Adding 0.5 before the int cast rounds. At density 2, width 30.2 gives 34, and ascent -14
        // with descent 4 gives height 22.
        int width = (int) (paint.measureText(text) + (2 * WheelData.getInstance(context).density) + 0.5f);
        int height = (int) (baseline + paint.descent() + (2 * WheelData.getInstance(context).density) + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, WheelData.getInstance(context).density, baseline + WheelData.getInstance(context).density, paint);

        return image;
    }

    public static Bitmap createFittedTextBitmap(Context context, String text, int textColor, int maxTextWidthPx) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.file_icon_text_size));
        paint.setColor(textColor);
        Typeface boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        paint.setTypeface(boldTypeface);
        paint.setTextAlign(Paint.Align.LEFT);
        float baseline = -paint.ascent();

        int width = (int) (paint.measureText(text) + 0.5f);
        int height = (int) (baseline + paint.descent() + 0.5f);
        // Overlong text is shrunk by the overflow ratio. A 20 px size measuring 120 px against a
        // max of 80 becomes 20/1.5 ≈ 13.3 px, and the text is then measured again.
        if (width > maxTextWidthPx) {
            paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.file_icon_text_size) / ((float) width / maxTextWidthPx));
            // baseline keeps its value from before shrinking. Both the new height and the draw
            // position below use that unscaled baseline.
            height = (int) (baseline + paint.descent() + 0.5f);
            width = (int) (paint.measureText(text) + 0.5f);
        }
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0f, baseline, paint);

        return image;
    }
}
