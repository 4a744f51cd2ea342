// Stand-in for the legacy Firebase client (com.firebase.client), written for this project:
// the legacy Firebase backend can't be had, so this package keeps its data and accounts in
// the process. Only what the app calls is here.
package com.firebase.client;

import java.util.Map;

/**
 * The value at one location when it was read: a String (or other plain leaf) for a leaf,
 * an unmodifiable Map of child name to value for a node, null when there is nothing there.
 */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /** The last part of the location's path; null for the root. */
    public String getKey() {
        return key;
    }

    /** The snapshot of a child; the path may hold several parts separated by '/'. */
    public DataSnapshot child(String path) {
        String childKey = key;
        Object node = value;
        for (String part : LocalData.split(path)) {
            childKey = part;
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        return new DataSnapshot(childKey, node);
    }

    public Object getValue() {
        return value;
    }

    public boolean exists() {
        return value != null;
    }

    @Override
    public String toString() {
        return "DataSnapshot{key=" + key + ", value=" + value + "}";
    }
}
