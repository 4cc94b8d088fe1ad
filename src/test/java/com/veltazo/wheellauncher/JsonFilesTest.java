/*
 * Each test writes through in-memory streams and reads the bytes back, then feeds hand-written
 * JSON to pin down how null, repeated and malformed entries are read.
 */
package com.veltazo.wheellauncher;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veltazo.wheellauncher.adapters.PackageJson;
import com.veltazo.wheellauncher.backup.IntentJsonAdapter;
import com.veltazo.wheellauncher.icons.IconJsonIo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The JSON files of the backup: restricted apps, icon map and the items' intents. */
@RunWith(RobolectricTestRunner.class)
public class JsonFilesTest {

    /**
     * UTF-8 here matches out.toString("UTF-8"), so the bytes read are the bytes written.
     */
    private static ByteArrayInputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void restrictedAppsRoundTripKeepOrderAndDuplicates() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PackageJson.writePackages(out, Arrays.asList("b.app", "a.app", "b.app"));
        // The reader returns a list in file order, so the repeated b.app survives the round trip.
        assertEquals(Arrays.asList("b.app", "a.app", "b.app"), PackageJson.readPackages(in(out.toString("UTF-8"))));
        List<String> read = PackageJson.readPackages(in("[{\"packageName\":null},{\"packageName\":\"x\"}]"));
        // A null packageName reads back as "" rather than null.
        assertEquals(Arrays.asList("", "x"), read);
    }

    @Test
    public void iconMapRoundTripAndLaterDuplicateWins() throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("pkg/.Main", "icon_a");
        map.put("pkg/.Other", null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IconJsonIo.writeIconMap(out, map);
        Map<String, String> read = IconJsonIo.readIconMap(in(out.toString("UTF-8")));
        assertEquals("icon_a", read.get("pkg/.Main"));
        // A null icon name is written and comes back as "", as packageName does above.
        assertEquals("", read.get("pkg/.Other"));
        read = IconJsonIo.readIconMap(in("[{\"componentName\":\"c\",\"iconName\":\"1\"},{\"componentName\":\"c\",\"iconName\":\"2\"}]"));
        // Two entries for component c: the later one replaces the earlier in the map.
        assertEquals("2", read.get("c"));
    }

    @Test
    public void intentsAreStoredAsUrisAndBadOnesReadAsNull() {
        Gson gson = new GsonBuilder().registerTypeAdapter(Intent.class, new IntentJsonAdapter()).create();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("com.example", "com.example.Main"));
        // Passing Intent.class makes Gson pick the registered IntentJsonAdapter both ways.
        Intent back = gson.fromJson(gson.toJson(intent, Intent.class), Intent.class);
        // Component and category both survive, so the stored form carries them.
        assertEquals(intent.getComponent(), back.getComponent());
        assertTrue(back.hasCategory(Intent.CATEGORY_LAUNCHER));
        // An intent URI that cannot be parsed reads as null instead of throwing.
        assertNull(gson.fromJson("\"intent:#Intent;broken\"", Intent.class));
    }
}
