/*
 * Keeps per-name event tallies in memory: a count, a numeric value and the last property map, all
 * updated together under the object lock.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the tracked events by name.
 */
public class EventStats {

    private final Map<String, Integer> counts = new HashMap<>();

    private final Map<String, Double> values = new HashMap<>();

    private final Map<String, Map<String, Object>> properties = new HashMap<>();

    /**
     * A TRACK event adds its "value" property to the event's value, a RECORD event replaces it.
     */
    synchronized void add(String name, EventType type, Map<String, Object> eventProperties) {
        counts.merge(name, 1, Integer::sum);
        // Only the latest property map is kept; earlier maps for the name are dropped.
        properties.put(name, eventProperties);
        Object value = eventProperties.get("value");
        // Events without a numeric "value", such as a plain track, change only the count and
        // properties.
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (type == EventType.RECORD) {
                values.put(name, number);
            } else {
                // Tracks of 2.5 and then 1.5 sum to 4.0; records of 7 and then 3 leave 3.0.
                values.merge(name, number, Double::sum);
            }
        }
    }

    public synchronized int getCount(String name) {
        return counts.getOrDefault(name, 0);
    }

    public synchronized Double getValue(String name) {
        // Null, not zero, when the name never carried a numeric value.
        return values.get(name);
    }

    public synchronized Map<String, Object> getProperties(String name) {
        return properties.get(name);
    }
}
