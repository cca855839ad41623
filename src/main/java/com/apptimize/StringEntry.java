/*
 * An entry for a String variable that also carries the service's default, which the controller
 * tests expect to match the variable's own default or else be refused.
 */
package com.apptimize;

public class StringEntry extends ExperimentEntry {

    private final String stringValue;

    /**
     * @param stringValue The default that the service holds for the variable.
     */
    public StringEntry(String stringValue, String value, boolean usesDefaultValue, String testName, Long testId, Long variantId) {
        super(String.class, value, usesDefaultValue, testName, testId, variantId);
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
