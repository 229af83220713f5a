/*
 * Converts protocol objects to and from JSON text through one shared Gson instance, using the
 * given target class.
 */
package com.elvavo;

import com.google.gson.Gson;

/**
 * JSON (de)serialization of the protocol objects.
 */
public class Format {
    private static final Gson GSON = new Gson();

    public static String toJSON(Object o) {
        return GSON.toJson(o);
    }

    public static <T> T fromJSON(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
