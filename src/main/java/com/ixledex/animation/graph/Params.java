/*
 * Stores named graph parameters as boxed values in one map. Each name holds one value of one type,
 * and a later setter call with another type replaces it.
 */
package com.ixledex.animation.graph;

import java.util.HashMap;

// Named int, float and boolean parameters of an animation graph
public final class Params {

    // parameter values by name
    private final HashMap<String, Object> values = new HashMap<String, Object>();

    public final void clear() {
        values.clear();
    }

    public final boolean getBool(String key) {
        Object value = values.get(key);
        // The getters check the exact box class, so a missing name or a value of another type
        // reads as false or 0. After setInt("speed", 3), getFloat("speed") returns 0.
        return value != null && value.getClass() == Boolean.class? (boolean)value : false;
    }

    public final float getFloat(String key) {
        Object value = values.get(key);
        return value != null && value.getClass() == Float.class? (float)value : 0;
    }

    public final int getInt(String key) {
        Object value = values.get(key);
        return value != null && value.getClass() == Integer.class? (int)value : 0;
    }

    public final int getNumParams() {
        return values.size();
    }

    public final boolean isBool(String key) {
        Object value = values.get(key);
        return value != null && value.getClass() == Boolean.class;
    }

    public final boolean isFloat(String key) {
        Object value = values.get(key);
        return value != null && value.getClass() == Float.class;
    }

    public final boolean isInt(String key) {
        Object value = values.get(key);
        return value != null && value.getClass() == Integer.class;
    }

    public final Iterable<String> keySet() {
        // Returns the map's live key view rather than a copy, so it reflects later setter and
        // clear calls.
        return values.keySet();
    }

    public final void set(Params other) {

        // This replaces rather than merges: names present only in this set are dropped before the
        // other set's entries are copied in.
        values.clear();
        values.putAll(other.values);
    }

    // boolean
    public final void setBool(String key, boolean value) {
        values.put(key, value);
    }

    // float
    public final void setFloat(String key, float value) {
        values.put(key, value);
    }

    // integer
    public final void setInt(String key, int value) {
        values.put(key, value);
    }
}
