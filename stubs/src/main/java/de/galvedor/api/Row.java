/*
 * Stand-in for the core plugin's table row: a key and named values.
 */
package de.galvedor.api;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Row {

    private final String key;
    private final Map<String, Object> values = new LinkedHashMap<>();

    private Row(String key) {
        this.key = key;
    }

    public static Row of(String key) {
        return new Row(key);
    }

    public Row with(String name, Object value) {
        values.put(name, value);
        return this;
    }

    public String key() {
        return key;
    }

    public Map<String, Object> values() {
        return values;
    }
}
