/*
 * Holds a value the service assigned, its declared type, whether the default should be used
 * instead, and, when a test id is present, the test and variant that assigned it.
 */
package com.apptimize;

/**
 * What the experiment service assigned under one key.
 */
public class ExperimentEntry {

    private final Class<?> type;

    private final Object value;

    private final boolean usesDefaultValue;

    private final ApptimizeTestInfo testInfo;

    public ExperimentEntry(Class<?> type, Object value, boolean usesDefaultValue, String testName, Long testId, Long variantId) {
        this.type = type;
        this.value = value;
        this.usesDefaultValue = usesDefaultValue;
        // Test info depends on testId alone: a null id gives no test info even when a name is set,
        // and a non-null id builds it even when the name or variant id is null.
        this.testInfo = testId == null ? null : new ApptimizeTestInfo(testName, testId, variantId);
    }

    public Class<?> getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean usesDefaultValue() {
        return usesDefaultValue;
    }

    /**
     * @return the assigning test, or null when no test assigned the entry.
     */
    public ApptimizeTestInfo getTestInfo() {
        return testInfo;
    }
}
