/*
 * Flattens an Event into one ordered map and renders it as JSON with Gson. Gson is set up to write
 * null values and to leave characters such as < and > unescaped.
 */
package com.fenviren.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

final class EventSerializer {
    private static final Gson GSON = new GsonBuilder()
            .serializeNulls()
            .disableHtmlEscaping()
            .create();

    private EventSerializer() {
    }

    @NonNull
    static LinkedHashMap<String, Object> toMap(@NonNull Event event) {
        // A later put of an existing key replaces its value but keeps its first position. Event
        // params, added last, therefore override any earlier key with the same name.
        final LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.putAll(event.getCoreFields());
        out.putAll(event.getAppFields());
        out.put("device", event.getDevice());
        out.put("country", event.getCountry());
        // The same country value is written twice, under "country" and under
        // StaticContextStore.GEO_COUNTRY_KEY.
        out.put(StaticContextStore.GEO_COUNTRY_KEY, event.getCountry());
        for (Map.Entry<String, Object> entry : event.getCustomUserProperties().entrySet()) {
            // Each user property is namespaced, so a property tier becomes the key
            // user_props.tier.
            out.put("user_props." + entry.getKey(), entry.getValue());
        }
        out.putAll(event.getEventParams());
        return out;
    }

    @NonNull
    static String toJson(@NonNull Event event) {
        return GSON.toJson(toMap(event));
    }

    /**
     * Returns the UTF-8 byte count, or 0 for null; "é" counts as 2. If encoding throws, it falls
     * back to the char count.
     */
    static int utf8Bytes(@Nullable String text) {
        try {
            return text == null ? 0 : text.getBytes("UTF-8").length;
        } catch (Exception e) {
            return text == null ? 0 : text.length();
        }
    }
}
