/*
 * Loads another package's icon pack from its resources and keeps each result in a static
 * per-package cache. The pack is built from an appfilter document, a drawable list and an optional
 * shader. getPack and getPackOrReload consult the cache and call loadPack only on a miss. loadPack
 * runs parseAppFilter, then parseDrawableList, then the shader parse, and stores either the
 * finished IconLoader or null. A cached null marks a failed load, so that package is not retried
 * until a reload call clears the cache.
 */
package com.veltazo.wheellauncher.icons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPackLoader {

    /**
     * Maps a package name to its loaded IconLoader, or to null when loading failed. Callers use
     * containsKey, not get, to tell "failed" apart from "never tried".
     */
    private static Map<String, IconLoader> packCache = new HashMap<String, IconLoader>();

    static {
        new Handler(Looper.getMainLooper());
    }

    // private helper methods for loading icon packs and parsing the xml

    private static XmlPullParser openAppFilterXml(Context context, String packageName) {

        try {
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);

            int resourceId = res.getIdentifier("appfilter", "xml", packageName);
            if (resourceId != 0)
                return context.getPackageManager().getXml(packageName, resourceId, null);

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setValidating(false);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(res.getAssets().open("appfilter.xml"), null);
            return xpp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same lookup as openAppFilterXml but for the drawable list: res/xml/drawable first,
     * then assets/drawable.xml, with null on any failure.
     */
    private static XmlPullParser openDrawableXml(Context context, String packageName) {
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);

            int resourceId = res.getIdentifier("drawable", "xml", packageName);
            if (resourceId != 0)
                return context.getPackageManager().getXml(packageName, resourceId, null);

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setValidating(false);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(res.getAssets().open("drawable.xml"), null);
            return xpp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static IconLoader getCachedPack(String packageName) {
        return packCache.get(packageName);
    }

    public static IconLoader getPack(Context context, String packageName) {
        return getPackOrReload(context, packageName, false);
    }

    /**
     * Gets an icon pack from the pack cache, loading it if necessary.
     *
     * @param context     The context to use for loading the pack
     * @param packageName The package name of the icon pack to load
     * @param reload      Whether to clear the pack cache before loading a pack that isn't cached yet
     * @return The icon pack, or null if the loading process failed
     */
    public static IconLoader getPackOrReload(final Context context, final String packageName, boolean reload) {
        if ("".equals(packageName)) {
            return null;
        }

        // With reload set, loading an uncached pack first drops every other cached pack, including
        // cached failures. A pack that is already cached is returned as it is, and nothing is
        // cleared.
        if (!packCache.containsKey(packageName)) {
            if (reload)
                packCache.clear();
            loadPack(context, packageName);
        }

        return getCachedPack(packageName);
    }

    private static void loadPack(Context context, String packageName) {

        if ("".equals(packageName)) {
            packCache.put("", null);
        }

        // Any exception in this block caches null for the package instead of a partial loader.
        // Examples are NameNotFoundException from getResourcesForApplication, or a parse error
        // thrown out of parseAppFilter.
        try {
            IconLoader iconLoader = parseAppFilter(context, packageName);

            List<String> drawableList = parseDrawableList(context, packageName);
            iconLoader.setExtraNames(drawableList);

            Resources res = context.getPackageManager().getResourcesForApplication(packageName);
            int resId = res.getIdentifier("shader", "xml", packageName);
            if (resId != 0) {
                // maxPixels must be set before parseShader, because the ShaderState it builds
                // sizes every array from this value. With a density of 2.0 it becomes (2.0 * 48)^2
                // = 9216. The field is static, so each pack load that has a shader resets it for
                // all packs.
                ShaderProcessor.maxPixels = (int) Math.pow(context.getResources().getDisplayMetrics().density * 48, 2);
                // parseShader returns null when the shader XML cannot be read, and that null is
                // what setShader then receives.
                ShaderState shaderState = ShaderProcessor.parseShader(res.getXml(resId));
                iconLoader.setShader(shaderState);
            }

            packCache.put(packageName, iconLoader);
        } catch (Exception e) {
            e.printStackTrace();
            packCache.put(packageName, null);
        }

    }

    /**
     * item tags map a component to a drawable, and calendar tags map a component to a prefix.
     * iconback, iconmask, iconupon and scale set decoration shared by the whole pack. Text, end
     * tags and unknown tags are ignored, and a missing file gives empty maps with scale 1.0.
     */
    private static IconLoader parseAppFilter(Context context, String packageName) throws PackageManager.NameNotFoundException, IOException, XmlPullParserException {

        XmlPullParser xpp = openAppFilterXml(context, packageName);
        ArrayList<String> back = new ArrayList<String>();
        Map<String, String> components = new HashMap<String, String>();
        Map<String, String> drawables = new HashMap<String, String>();

        String mask = null;
        String upon = null;
        float scale = 1.0f;

        // xpp.next() sits outside the per-tag try. So a malformed document throws out of this
        // method, and loadPack then caches null for the whole pack.
        while (xpp != null && xpp.next() != XmlPullParser.END_DOCUMENT) {
            if (xpp.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            try {
                switch (xpp.getName()) {
                    case "item":
                        // <item component="..." drawable="..." />
                        String componentName = xpp.getAttributeValue(null, "component");
                        String drawable = xpp.getAttributeValue(null, "drawable");
                        if (drawable != null && componentName != null) {
                            drawables.put(componentName, drawable);
                        }
                        break;
                    case "calendar":
                        // <calendar component="..." prefix="..." />
                        componentName = xpp.getAttributeValue(null, "component");
                        String prefix = xpp.getAttributeValue(null, "prefix");
                        if (prefix == null) {
                            // A calendar tag without a prefix falls back to its drawable
                            // attribute. So <calendar component="c" drawable="cal_"/> stores
                            // "cal_" for c.
                            prefix = xpp.getAttributeValue(null, "drawable");
                        }
                        if (prefix != null && componentName != null) {
                            components.put(componentName, prefix);
                        }
                        break;
                    case "iconback":
                        // <iconback img1="..." img2="..." />
                        for (int i = 0; i < 15; i++) {
                            String backImg = xpp.getAttributeValue(null, "img" + i);
                            if (backImg != null) {
                                back.add(backImg);
                            }
                        }
                        break;
                    case "iconmask":
                        // <iconmask img1="..." />
                        mask = xpp.getAttributeValue(null, "img1");
                        break;
                    case "iconupon":
                        // <iconupon img1="..." />
                        upon = xpp.getAttributeValue(null, "img1");
                        break;
                    case "scale":
                        // <scale factor="0.9" />
                        scale = Float.parseFloat(xpp.getAttributeValue(null, "factor"));
                        break;
                }
            } catch (Exception e) {
                // catch NPE's and others so one bad line in appfilter doesn't ruin the whole icon pack
            }
        }
        return new IconLoader(drawables, components, context, packageName, back, upon, mask, scale);
    }

    /**
     * Collects drawable names from item tags in first-seen order, dropping repeats with a linear
     * contains check. As in parseAppFilter, a parse error outside a tag propagates to loadPack.
     */
    private static List<String> parseDrawableList(Context context, String packageName) throws IOException, XmlPullParserException {
        XmlPullParser xpp = openDrawableXml(context, packageName);
        ArrayList<String> iconNames = new ArrayList<>();

        while (xpp != null && xpp.next() != XmlPullParser.END_DOCUMENT) {
            if (xpp.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            try {
                switch (xpp.getName()) {
                    case "item":
                        // <item drawable="..."/>
                        String icon = xpp.getAttributeValue(null, "drawable");
                        if (!iconNames.contains(icon)) {
                            iconNames.add(icon);
                        }
                        break;
                }
            } catch (Exception e) {
                // catch NPE's and others so one bad line in drawable doesn't ruin the whole icon pack
            }
        }
        return iconNames;
    }
}
