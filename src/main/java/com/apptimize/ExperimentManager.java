/*
 * Keeps the client's state: assigned entries by key, tests seen running by test name, and one
 * attribute map per scope, all guarded by the object lock, with the listeners held outside it.
 * Entries arrive through processExperiments, which then tells the processed listeners;
 * markParticipation later turns an entry's test info into a recorded run and tells the run
 * listener. Events pass straight through to the tracker's EventStats. Listeners are called only
 * after the lock is released, so a listener may call back into the manager.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client side of the experiment service: the entries it assigned, the tests run,
 * the events tracked and the targeting attributes, held in memory.
 */
public class ExperimentManager {

    private final Tracker tracker;

    /**
     * Random per instance and never changed, so the id stays the same for this manager but differs
     * for each new one.
     */
    private final String userId = UUID.randomUUID().toString();

    private final Map<String, ExperimentEntry> entries = new HashMap<>();

    /**
     * Keyed by test name, so a later run's info replaces an earlier one under the same name.
     */
    private final Map<String, ApptimizeTestInfo> testInfo = new HashMap<>();

    private final Map<AttributeScope, Map<String, Object>> attributes = new EnumMap<>(AttributeScope.class);

    /**
     * Copy-on-write lets listeners be added or removed while processExperiments iterates, with no
     * lock and no ConcurrentModificationException.
     */
    private final List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();

    private volatile Apptimize.OnExperimentRunListener runListener;

    public ExperimentManager(Tracker tracker) {
        this.tracker = tracker;
        // Every scope gets a map up front, so the attribute methods never meet a missing map.
        for (AttributeScope scope : AttributeScope.values()) {
            attributes.put(scope, new HashMap<>());
        }
    }

    /**
     * Takes the entries that the service sent, by key, then tells each processed listener.
     */
    public void processExperiments(Map<String, ExperimentEntry> newEntries) {
        synchronized (this) {
            // Merges rather than replaces: keys absent from the new batch keep their old entries.
            entries.putAll(newEntries);
        }
        // Called outside the lock, so a slow listener does not block other threads that use the
        // manager.
        for (Apptimize.OnExperimentsProcessedListener listener : processedListeners) {
            listener.onExperimentsProcessed();
        }
    }

    public synchronized ExperimentEntry getExperimentEntry(String key) {
        return entries.get(key);
    }

    /**
     * Records that the test assigning the entry under the key has run, and tells the run listener.
     */
    public void markParticipation(String key) {
        ApptimizeTestInfo info;
        boolean firstRun;
        synchronized (this) {
            ExperimentEntry entry = entries.get(key);
            info = entry == null ? null : entry.getTestInfo();
            // A key with no entry, or an entry without a test id, records nothing and calls no
            // listener.
            if (info == null) {
                return;
            }
            // firstRun is true only when nothing was held under this test name; a repeat run, even
            // with another variant, gives false.
            firstRun = testInfo.put(info.getTestName(), info) == null;
        }
        // The volatile field is read once, so a concurrent unset cannot clear it between the null
        // check and the call.
        Apptimize.OnExperimentRunListener listener = runListener;
        if (listener != null) {
            listener.onExperimentRun(info, firstRun);
        }
    }

    public void track(String name) {
        // A fresh map each time, because EventStats keeps the given map as the event's properties.
        track(name, EventType.TRACK, new HashMap<>());
    }

    public void track(String name, double value) {
        track(name, EventType.TRACK, valueProperties(value));
    }

    public void record(String name, double value) {
        track(name, EventType.RECORD, valueProperties(value));
    }

    public void track(String name, EventType type, Map<String, Object> properties) {
        tracker.getEventStats().add(name, type, properties);
    }

    private static Map<String, Object> valueProperties(double value) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("value", value);
        return properties;
    }

    public void setAttribute(String name, Object value) {
        setAttribute(AttributeScope.USER, name, value);
    }

    public synchronized void setAttribute(AttributeScope scope, String name, Object value) {
        attributes.get(scope).put(name, value);
    }

    public synchronized void setAttributes(AttributeScope scope, Map<String, Object> map) {
        attributes.get(scope).putAll(map);
    }

    public synchronized void clearAttributes(AttributeScope scope) {
        attributes.get(scope).clear();
    }

    public synchronized Map<String, Object> getAttributes(AttributeScope scope) {
        // Returns a copy, so callers can neither change the held map nor race with writers.
        return new HashMap<>(attributes.get(scope));
    }

    public synchronized Map<String, ApptimizeTestInfo> getTestInfo() {
        return new HashMap<>(testInfo);
    }

    public synchronized Map<Long, Map<String, Object>> getVariantInfo() {
        Map<Long, Map<String, Object>> variants = new HashMap<>();
        for (ApptimizeTestInfo info : testInfo.values()) {
            Map<String, Object> variant = new HashMap<>();
            variant.put("testName", info.getTestName());
            variant.put("testId", info.getTestId());
            // Keyed by variant id: tests sharing a variant id leave only the last one seen, and a
            // null variant id becomes a null key.
            variants.put(info.getVariantId(), variant);
        }
        return variants;
    }

    public String getUserId() {
        return userId;
    }

    public void setOnExperimentRunListener(Apptimize.OnExperimentRunListener listener) {
        runListener = listener;
    }

    public void addOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.add(listener);
    }

    public void removeOnExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        processedListeners.remove(listener);
    }
}
