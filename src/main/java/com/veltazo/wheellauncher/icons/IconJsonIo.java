/*
 * Converts a map from component name to icon name to and from a UTF-8 JSON array of objects with
 * "componentName" and "iconName" fields. readIconMap walks the array with readEntries, which turns
 * each object into a pair through readEntry. writeIconMap mirrors this through writeEntries and
 * writeEntry. Both public entry points close their reader or writer, and with it the stream they
 * were handed, so callers must not reuse that stream afterwards.
 */
package com.veltazo.wheellauncher.icons;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class IconJsonIo {
    public static Map<String, String> readIconMap(InputStream inputStream) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
        try {
            return readEntries(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * A field missing from the object, or given as JSON null, leaves its value as an empty string,
     * and fields with other names are skipped. So {"iconName":"x","size":3} yields the pair ("",
     * "x").
     */
    private static StringPair readEntry(JsonReader reader) throws IOException {
        String componentName = "";
        String iconName = "";
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            if (name.equals("componentName")) {
                componentName = reader.nextString();
            } else if (name.equals("iconName")) {
                iconName = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return new StringPair(componentName, iconName);
    }

    private static Map<String, String> readEntries(JsonReader reader) throws IOException {
        Map<String, String> data = new HashMap<>();
        reader.beginArray();
        while (reader.hasNext()) {
            StringPair pair = readEntry(reader);
            // When two objects share a componentName, the later object replaces the earlier one in
            // the map. So duplicates collapse to one entry and the last one wins.
            data.put(pair.first, pair.second);
        }
        reader.endArray();
        return data;
    }

    public static void writeIconMap(OutputStream outputStream, Map<String, String> data) throws IOException {
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
        try {
            writer.setIndent("  ");
            writeEntries(writer, data);
        } finally {
            writer.close();
        }
    }

    public static void writeEntry(JsonWriter writer, Map.Entry<String, String> entry) throws IOException {
        writer.beginObject();
        writer.name("componentName").value(entry.getKey());
        writer.name("iconName").value(entry.getValue());
        writer.endObject();
    }

    public static void writeEntries(JsonWriter writer, Map<String, String> map) throws IOException {
        writer.beginArray();
        // Entries are written in the map's own iteration order. For a HashMap, that order has no
        // fixed relation to the order in which the entries were read.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            writeEntry(writer, entry);
        }
        writer.endArray();
    }
}
