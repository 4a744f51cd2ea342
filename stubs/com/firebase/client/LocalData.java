// Stand-in for the legacy Firebase client (com.firebase.client), written for this project:
// the legacy Firebase backend can't be had, so this package keeps its data and accounts in
// the process. Only what the app calls is here.
package com.firebase.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The one data tree of the process, shared by every Firebase reference, and the child
 * listeners on it. Nodes are unmodifiable maps that are never changed: a write builds new
 * maps along its path, so the tree from before a write can be compared with the one after.
 * Listeners are called on the writing thread, after the write.
 */
final class LocalData {
    private static final Object LOCK = new Object();
    private static Object root; // null while the tree is empty
    private static final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final List<String> path;
        final ChildEventListener listener;
        volatile boolean active = true;

        Registration(List<String> path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private static final class Event {
        final Registration registration;
        final int kind; // 0 added, 1 changed, 2 removed
        final DataSnapshot snapshot;
        final String previousChildName;

        Event(Registration registration, int kind, DataSnapshot snapshot, String previousChildName) {
            this.registration = registration;
            this.kind = kind;
            this.snapshot = snapshot;
            this.previousChildName = previousChildName;
        }

        void deliver() {
            if (!registration.active) return;
            if (kind == 0) registration.listener.onChildAdded(snapshot, previousChildName);
            else if (kind == 1) registration.listener.onChildChanged(snapshot, previousChildName);
            else registration.listener.onChildRemoved(snapshot);
        }
    }

    private LocalData() {
    }

    /** The non-empty parts of a path separated by '/'. */
    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        if (path != null) {
            for (String part : path.split("/")) {
                if (!part.isEmpty()) parts.add(part);
            }
        }
        return parts;
    }

    static Object get(List<String> path) {
        synchronized (LOCK) {
            return valueAt(root, path);
        }
    }

    static void set(List<String> path, Object value) {
        Object stored = normalize(value);
        List<Event> events = new ArrayList<>();
        synchronized (LOCK) {
            Object before = root;
            root = replace(before, path, 0, stored);
            for (Registration r : registrations) {
                diff(r, valueAt(before, r.path), valueAt(root, r.path), events);
            }
        }
        for (Event e : events) e.deliver();
    }

    static void addListener(List<String> path, ChildEventListener listener) {
        Registration registration = new Registration(path, listener);
        Object current;
        synchronized (LOCK) {
            registrations.add(registration);
            current = valueAt(root, path);
        }
        List<Event> events = new ArrayList<>();
        diff(registration, null, current, events);
        for (Event e : events) e.deliver();
    }

    static void removeListener(List<String> path, ChildEventListener listener) {
        synchronized (LOCK) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.listener == listener && r.path.equals(path)) {
                    r.active = false;
                    registrations.remove(i);
                }
            }
        }
    }

    private static Object valueAt(Object node, List<String> path) {
        for (String part : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    /** The node with the value at path (below index i) replaced; null when it ends up empty. */
    private static Object replace(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) e.getKey(), e.getValue());
            }
        }
        String key = path.get(i);
        Object child = replace(copy.get(key), path, i + 1, value);
        if (child == null) copy.remove(key);
        else copy.put(key, child);
        return copy.isEmpty() ? null : Collections.unmodifiableMap(copy);
    }

    /** Maps become unmodifiable sorted maps (empty ones and null entries are dropped). */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Number) {
            return value;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> copy = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) copy.put(String.valueOf(e.getKey()), child);
            }
            return copy.isEmpty() ? null : Collections.unmodifiableMap(copy);
        }
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    /** Events for the direct children that differ between two values of a location. */
    private static void diff(Registration r, Object before, Object after, List<Event> events) {
        if (before == after) return; // untouched by the write
        Map<?, ?> oldChildren = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
        Map<?, ?> newChildren = after instanceof Map ? (Map<?, ?>) after : Collections.emptyMap();
        for (Map.Entry<?, ?> e : oldChildren.entrySet()) {
            if (!newChildren.containsKey(e.getKey())) {
                events.add(new Event(r, 2, new DataSnapshot((String) e.getKey(), e.getValue()), null));
            }
        }
        String previous = null;
        for (Map.Entry<?, ?> e : newChildren.entrySet()) {
            String key = (String) e.getKey();
            DataSnapshot snapshot = new DataSnapshot(key, e.getValue());
            if (!oldChildren.containsKey(key)) {
                events.add(new Event(r, 0, snapshot, previous));
            } else if (!oldChildren.get(key).equals(e.getValue())) {
                events.add(new Event(r, 1, snapshot, previous));
            }
            previous = key;
        }
    }
}
