// In-process stand-in for the watch link (Google Play services Wearable): a data item's values.
package com.google.android.gms.wearable;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Typed values by key. A getter returns its default when the key is absent or holds another type.
 */
public class DataMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DataMap() {
    }

    /**
     * Copy of another map; its arrays are copied too, so later changes to either stay apart.
     */
    DataMap(DataMap other) {
        for (Map.Entry<String, Object> e : other.values.entrySet()) {
            Object v = e.getValue();
            values.put(e.getKey(), v instanceof String[] ? ((String[]) v).clone() : v instanceof long[] ? ((long[]) v).clone() : v);
        }
    }

    private <T> T get(String key, Class<T> type, T defaultValue) {
        Object v = values.get(key);
        return type.isInstance(v) ? type.cast(v) : defaultValue;
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putStringArray(String key, String[] value) {
        values.put(key, value);
    }

    public void putLongArray(String key, long[] value) {
        values.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return get(key, Integer.class, defaultValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return get(key, Boolean.class, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return get(key, Float.class, defaultValue);
    }

    public String getString(String key) {
        return get(key, String.class, null);
    }

    public String[] getStringArray(String key) {
        return get(key, String[].class, null);
    }

    public long[] getLongArray(String key) {
        return get(key, long[].class, null);
    }

    public Asset getAsset(String key) {
        return get(key, Asset.class, null);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            // deepToString spells out arrays of any type; the outer brackets are cut off.
            String v = Arrays.deepToString(new Object[]{e.getValue()});
            sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(v, 1, v.length() - 1);
        }
        return sb.append('}').toString();
    }
}
