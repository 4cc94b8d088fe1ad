/*
 * Converts Android Intent objects to and from Gson JSON, each stored as one string in the intent's
 * URI form; serialize casts its argument to Intent and passes it to intentToJson, and deserialize
 * parses that string back.
 */
package com.veltazo.wheellauncher.backup;

import android.content.Intent;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.net.URISyntaxException;

public class IntentJsonAdapter implements JsonSerializer, JsonDeserializer {
    @Override
    public JsonElement serialize(Object src, Type srcType, JsonSerializationContext context) {
        return intentToJson((Intent) src, srcType, context);
    }

    @Override
    public Intent deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        try {
            return Intent.parseUri(json.getAsString(), 0);
        } catch (URISyntaxException e) {
            // A string that is not a valid intent URI becomes null rather than failing the whole
            // parse.
            return null;
        }
    }

    public JsonElement intentToJson(Intent obj, Type typeOfSrc, JsonSerializationContext context) {
        // Flag 1 is Intent.URI_INTENT_SCHEME, so the string uses the intent: scheme form.
        return new JsonPrimitive(obj.toUri(1));
    }

}
