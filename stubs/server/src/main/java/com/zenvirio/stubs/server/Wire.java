/*
 * Stand-in part: the wire format of the app's backend server (which cannot be had here), as the
 * app's callers speak it. Not the app's own code: the app's key table is used as it is, through
 * com.zenvirio.payload.codec.JsonKeyCodes.
 */
package com.zenvirio.stubs.server;

import com.zenvirio.payload.codec.JsonKeyCodes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Request and reply bodies in the three shapes the app uses:
 * coded (JsonKeyCodes.encodeKeys on the way in, decodeKeys on the way back),
 * coded-flat (replies the app reads with decodeFlatKeys: top-level keys coded, values untouched),
 * and plain (keys as they are).
 */
final class Wire {
    /** Field name -> numeric code, read off the app's own table through nameForCode. */
    private static final Map<String, String> CODES = new HashMap<>();

    static {
        for (int i = 0; i < 1000; i++) {
            String name = JsonKeyCodes.nameForCode(String.valueOf(i));
            if (name != null) CODES.put(name, String.valueOf(i));
        }
    }

    private Wire() {
    }

    static boolean known(String name) {
        return CODES.containsKey(name);
    }

    static String codeOf(String name) {
        return CODES.get(name);
    }

    /** Parses a body; throws JSONException on anything that is not one JSON object. */
    static JSONObject parse(String body) throws JSONException {
        if (body == null || body.trim().isEmpty()) throw new JSONException("empty body");
        Object value = new org.json.JSONTokener(body).nextValue();
        if (!(value instanceof JSONObject)) throw new JSONException("body is not a JSON object");
        return (JSONObject) value;
    }

    /** A coded request as the app's encodeKeys wrote it, back to field names (arrays come as text). */
    static JSONObject decode(JSONObject coded) {
        return JsonKeyCodes.decodeKeys(coded);
    }

    /**
     * A reply the app reads with decodeKeys. Top-level names and the names inside arrays of
     * objects are coded; a name that has no code cannot be read by the app, so it is left out
     * (inside an array the app's decoder would otherwise drop the whole array).
     */
    static JSONObject encode(JSONObject plain) {
        JSONObject clean = new JSONObject();
        try {
            for (Iterator<String> it = plain.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!known(key)) {
                    note("reply key without a code left out: " + key);
                    continue;
                }
                Object value = plain.get(key);
                if (value instanceof JSONArray) {
                    JSONArray in = (JSONArray) value;
                    JSONArray out = new JSONArray();
                    for (int i = 0; i < in.length(); i++) {
                        out.put(onlyKnown(in.getJSONObject(i)));
                    }
                    clean.put(key, out.toString());
                } else {
                    clean.put(key, value);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return JsonKeyCodes.encodeKeys(clean);
    }

    /** A reply the app reads with decodeFlatKeys: only the top-level names are coded. */
    static JSONObject encodeFlat(JSONObject plain) {
        JSONObject out = new JSONObject();
        try {
            for (Iterator<String> it = plain.keys(); it.hasNext(); ) {
                String key = it.next();
                String code = codeOf(key);
                if (code == null) {
                    note("reply key without a code left out: " + key);
                    continue;
                }
                out.put(code, plain.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static JSONObject onlyKnown(JSONObject in) throws JSONException {
        JSONObject out = new JSONObject();
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String key = it.next();
            if (known(key)) out.put(key, in.get(key));
        }
        return out;
    }

    /** Reads an array value that the codec turned into text, or that came as an array. */
    static JSONArray array(JSONObject o, String key) throws JSONException {
        Object value = o.opt(key);
        if (value == null || value == JSONObject.NULL) return new JSONArray();
        if (value instanceof JSONArray) return (JSONArray) value;
        String text = value.toString().trim();
        if (text.isEmpty()) return new JSONArray();
        return new JSONArray(text);
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A record as java.util types: Map for objects, List for arrays, null for JSON null. */
    static Map<String, Object> toMap(JSONObject o) {
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String key = it.next();
            out.put(key, plainValue(o.opt(key)));
        }
        return out;
    }

    private static Object plainValue(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) return toMap((JSONObject) v);
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(plainValue(a.opt(i)));
            return list;
        }
        return v;
    }

    static void note(String message) {
        System.err.println("[EldServerStub] " + message);
    }
}
