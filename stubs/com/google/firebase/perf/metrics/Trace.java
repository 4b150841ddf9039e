// Stand-in for Firebase Performance's Trace: keeps its attributes and metrics and prints them when stopped.
package com.google.firebase.perf.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class Trace {
    final String name;
    /**
     * Attributes and metrics share this one map, so a name used for both overwrites the other,
     * while Firebase keeps them apart.
     */
    final Map<String, Object> values = new LinkedHashMap<>();
    private long startMs;

    public Trace(String name) {
        this.name = name;
    }

    public void putAttribute(String attribute, String value) {
        values.put(attribute, value);
    }

    public void putMetric(String metricName, long value) {
        values.put(metricName, value);
    }

    public void incrementMetric(String metricName, long incrementBy) {
        Object old = values.get(metricName);
        values.put(metricName, (old instanceof Long ? (Long) old : 0L) + incrementBy);
    }

    public void start() {
        startMs = System.currentTimeMillis();
    }

    public void stop() {
        System.out.println(getClass().getSimpleName() + ": " + name + " " + (System.currentTimeMillis() - startMs) + "ms " + values);
    }
}
