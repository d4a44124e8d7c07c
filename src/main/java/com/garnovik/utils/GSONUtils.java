/*
 * The vendored GarnoVik audio-analytics SDK's JSON helper: parses a JSON string into a given type
 * with Gson.
 */
package com.garnovik.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GSONUtils {
    private static final Gson GSON = new Gson();

    /**
     * Takes a Type, so generic targets keep their element type.
     */
    public static <T> T getObj(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
