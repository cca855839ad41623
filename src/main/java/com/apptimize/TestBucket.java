/*
 * An entry for a code-block test whose value is the name of the variant method to run.
 */
package com.apptimize;

public class TestBucket extends ExperimentEntry {

    public TestBucket(String testName, String methodName, boolean usesDefaultValue, Long testId, Long variantId) {
        super(ApptimizeTest.class, methodName, usesDefaultValue, testName, testId, variantId);
    }

    public String getMethodName() {
        return (String) getValue();
    }
}
