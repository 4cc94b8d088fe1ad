/*
 * Converts ThemeColorData to and from JSON with Android's streaming JsonReader and JsonWriter.
 * Reading walks a top-level object into colors, drawables, buttons, a text-color index and the
 * showPreview flag; writing emits the same keys. Color and text-color indices are 1-based in JSON
 * and 0-based in memory. Each drawable's "type" decides whether it becomes a plain, bitmap or
 * layer item, and layers nest recursively through readDrawables and writeDrawables.
 */
package com.veltazo.wheellauncher.theme;

import android.graphics.Color;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.veltazo.wheellauncher.theme.model.BitmapDrawableItem;
import com.veltazo.wheellauncher.theme.model.ButtonTheme;
import com.veltazo.wheellauncher.theme.model.DrawableItem;
import com.veltazo.wheellauncher.theme.model.LayerDrawableItem;
import com.veltazo.wheellauncher.theme.model.ThemeColorData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class ThemeJson {

    private static List<ButtonTheme> readButtons(JsonReader reader) throws IOException {
        List<ButtonTheme> buttons = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            ButtonTheme button = readButton(reader);
            buttons.add(button);
        }
        reader.endArray();

        return buttons;
    }

    /**
     * Maps "image" to name, "states" to a drawable list and "ripple" to v21Drawable.
     */
    private static ButtonTheme readButton(JsonReader reader) throws IOException {
        ButtonTheme button = new ButtonTheme();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("image")) {
                button.name = reader.nextString();
            } else if (name.equals("states")) {
                button.states = readDrawables(reader);
            } else if (name.equals("ripple")) {
                button.v21Drawable = readDrawable(reader);
            }
        }
        reader.endObject();

        return button;
    }

    private static List<Integer> readColors(JsonReader reader) throws IOException {
        List<Integer> colors = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            String color = reader.nextString();
            // Color.parseColor accepts #RRGGBB or #AARRGGBB and throws IllegalArgumentException
            // otherwise; readPalette catches it.
            colors.add(Color.parseColor(color));
        }
        reader.endArray();

        return colors;
    }

    private static List<DrawableItem> readDrawables(JsonReader reader) throws IOException {
        List<DrawableItem> drawables = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            DrawableItem drawable = readDrawable(reader);
            drawables.add(drawable);
        }
        reader.endArray();

        return drawables;
    }

    private static DrawableItem readDrawable(JsonReader reader) throws IOException {
        // Stays null until "type" is read, so "type" must come before any other key in each
        // object. An unknown type also leaves it null.
        DrawableItem drawable = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("type")) {
                String value = reader.nextString();
                if (value.equals("Drawable")) {
                    drawable = new DrawableItem();
                } else if (value.equals("BitmapDrawable")) {
                    drawable = new BitmapDrawableItem();
                } else if (value.equals("LayerDrawable")) {
                    drawable = new LayerDrawableItem();
                }
            } else if (name.equals("flippedImage")) {
                drawable.mirrorName = reader.nextString();
            } else if (name.equals("image")) {
                drawable.name = reader.nextString();
            } else if (name.equals("color")) {
                ((BitmapDrawableItem) drawable).colorIndex = reader.nextInt() - 1;
            } else if (name.equals("layers")) {
                ((LayerDrawableItem) drawable).layers = readDrawables(reader);
            }
        }
        reader.endObject();

        return drawable;
    }

    /**
     * Every exception is caught here, so malformed input returns a partly filled palette, with
     * unread fields left at ThemeColorData's defaults, instead of failing.
     */
    private static ThemeColorData readPalette(JsonReader reader) {
        ThemeColorData palette = new ThemeColorData();

        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("colors")) {
                    palette.colors = readColors(reader);
                } else if (name.equals("drawables")) {
                    palette.drawables = readDrawables(reader);
                } else if (name.equals("buttons")) {
                    palette.buttons = readButtons(reader);
                } else if (name.equals("textColor")) {
                    // 1-based in JSON, e.g. "textColor": 1 gives index 0.
                    palette.textColorIndex = reader.nextInt() - 1;
                } else if (name.equals("changeable")) {
                    palette.showPreview = reader.nextBoolean();
                }
            }
            reader.endObject();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return palette;
    }

    public static ThemeColorData read(InputStream in) throws IOException {
        // The finally block closes the reader, and closing a JsonReader also closes the underlying
        // stream.
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            return readPalette(reader);
        } finally {
            reader.close();
        }
    }

    public static void writeBitmapDrawable(JsonWriter writer, BitmapDrawableItem drawableItem) throws IOException {
        writer.beginObject();
        writer.name("type").value("BitmapDrawable");
        writer.name("image").value(drawableItem.name);
        // A null mirror name is written as an empty string, so it reads back as "" rather than
        // null.
        writer.name("flippedImage").value(drawableItem.mirrorName == null ? "" : drawableItem.mirrorName);
        // Converts the index back to 1-based, so index 0 is written as 1.
        writer.name("color").value(drawableItem.colorIndex + 1);
        writer.endObject();
    }

    private static void writeButton(JsonWriter writer, ButtonTheme button) throws IOException {
        writer.beginObject();
        writer.name("image").value(button.name);
        writer.name("states");
        writeDrawables(writer, button.states);
        // The ripple is optional and its key is left out when null. It is dispatched by subclass
        // the same way writeDrawables does it.
        if (button.v21Drawable != null) {
            writer.name("ripple");
            DrawableItem ripple = button.v21Drawable;
            if (ripple instanceof BitmapDrawableItem) {
                writeBitmapDrawable(writer, (BitmapDrawableItem) ripple);
            } else if (ripple instanceof LayerDrawableItem) {
                writeLayerDrawable(writer, (LayerDrawableItem) ripple);
            } else {
                writeDrawable(writer, ripple);
            }
        }
        writer.endObject();
    }

    public static void writeButtons(JsonWriter writer, List<ButtonTheme> buttons) throws IOException {
        writer.beginArray();
        for (ButtonTheme button : buttons) {
            writeButton(writer, button);
        }
        writer.endArray();
    }

    public static void writeColors(JsonWriter writer, List<Integer> colors) throws IOException {
        writer.beginArray();
        for (Integer color : colors) {
            // Masking drops alpha: 0x802196F3 becomes "#2196F3", which parseColor reads back as
            // opaque.
            String hex = String.format("#%06X", (0xFFFFFF & color));
            writer.value(hex);
        }
        writer.endArray();
    }

    public static void writePalette(JsonWriter writer, ThemeColorData palette) throws IOException {
        writer.beginObject();
        writer.name("colors");
        writeColors(writer, palette.colors);
        writer.name("textColor").value(palette.textColorIndex + 1);
        writer.name("changeable").value(palette.showPreview);
        writer.name("drawables");
        writeDrawables(writer, palette.drawables);
        writer.name("buttons");
        writeButtons(writer, palette.buttons);
        writer.endObject();
    }

    public static void writeDrawables(JsonWriter writer, List<DrawableItem> drawables) throws IOException {
        writer.beginArray();
        for (DrawableItem d : drawables) {
            // The subclasses are checked before the else branch, because every item is a
            // DrawableItem.
            if (d instanceof BitmapDrawableItem) {
                writeBitmapDrawable(writer, (BitmapDrawableItem) d);
            } else if (d instanceof LayerDrawableItem) {
                writeLayerDrawable(writer, (LayerDrawableItem) d);
            } else {
                writeDrawable(writer, d);
            }
        }
        writer.endArray();
    }

    /**
     * Writes only type, flippedImage and image; a plain item has no color or layers.
     */
    public static void writeDrawable(JsonWriter writer, DrawableItem drawableItem) throws IOException {
        writer.beginObject();
        writer.name("type").value("Drawable");
        writer.name("flippedImage").value(drawableItem.mirrorName == null ? "" : drawableItem.mirrorName);
        writer.name("image").value(drawableItem.name);
        writer.endObject();
    }

    public static void write(OutputStream out, ThemeColorData palette) throws IOException {
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
        // Output is pretty-printed with two-space indentation.
        writer.setIndent("  ");
        writePalette(writer, palette);
        // Closing flushes the buffered writer and also closes the given stream.
        writer.close();
    }

    public static void writeLayerDrawable(JsonWriter writer, LayerDrawableItem drawableItem) throws IOException {
        writer.beginObject();
        writer.name("type").value("LayerDrawable");
        // Layer items write no flippedImage, so their mirror name does not survive a round trip.
        writer.name("image").value(drawableItem.name);
        writer.name("layers");
        writeDrawables(writer, drawableItem.layers);
        writer.endObject();
    }
}
