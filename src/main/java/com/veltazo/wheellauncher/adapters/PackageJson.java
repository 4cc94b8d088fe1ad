package com.veltazo.wheellauncher.adapters;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes package names as a JSON array of objects, for example
 * [{"packageName":"com.example.app"}]. Order and duplicates are kept.
 */
public class PackageJson {

    /**
     * Returns a list of packages parsed from a stream:
     * Responsible for reading the JsonToken stream and
     * converting it to the object of interest
     *
     * @param in the input stream to parse
     * @return a list of packages parsed from the stream
     * @throws IOException
     */
    public static List<String> readPackages(InputStream in) throws IOException {

        // Closing the reader in finally also closes the input stream, even when parsing fails.
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            return readPackageList(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * private utility method to parse a single package as an object
     *
     * @param reader JsonReader to read from
     * @return a package name
     * @throws IOException
     */
    private static String readPackageName(JsonReader reader) throws IOException {
        String name = "";

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            // A null packageName is skipped and leaves the name empty.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else if (key.equals("packageName")) {
                name = reader.nextString();
            }

        }
        reader.endObject();

        return name;
    }

    /**
     * private utility method to parse a list of packages from a stream
     *
     * @param reader JsonReader to read from
     * @return a list of package names
     * @throws IOException
     */
    private static List<String> readPackageList(JsonReader reader) throws IOException {
        List<String> packages = new ArrayList<String>();

        // The top level must be an array, or beginArray throws. An empty array gives an empty
        // list.
        reader.beginArray();
        while (reader.hasNext()) {
            packages.add(readPackageName(reader));
        }
        reader.endArray();
        return packages;
    }

    /**
     * public utility method  that allow the caller to pass in a list of
     * package names and a output stream resource and it will handle writing
     * out the json
     *
     * @throws IOException
     */
    public static void writePackages(OutputStream out, List<String> packages) throws IOException {
        // Writes UTF-8 with a two-space indent. An empty list produces [].
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
        writer.setIndent("  ");
        // Closing the writer in finally flushes it and closes the output stream, even when writing
        // fails.
        try {
            writePackageList(writer, packages);
        } finally {
            writer.close();
        }
    }

    /**
     * utility to write the json for a single package out to a stream
     *
     * @param writer JsonWriter writes to buffers and then the output stream
     * @param pkg    a package name to write out to the stream
     * @throws IOException
     */
    public static void writePackageName(JsonWriter writer, String pkg) throws IOException {
        writer.beginObject();
        writer.name("packageName").value(pkg);
        writer.endObject();
    }

    /**
     * utility to write out a list of packages to the JsonWriter
     * stream resource
     *
     * @throws IOException
     */
    public static void writePackageList(JsonWriter writer, List<String> packages) throws IOException {
        writer.beginArray();
        for (String pkg : packages) {
            writePackageName(writer, pkg);
        }
        writer.endArray();
    }

}
