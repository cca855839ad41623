/*
 * Immutable record of one test run: test name, test id and the variant id the user got, all set
 * once in the constructor.
 */
package com.apptimize;

public class ApptimizeTestInfo {

    private final String testName;

    private final Long testId;

    private final Long variantId;

    public ApptimizeTestInfo(String testName, Long testId, Long variantId) {
        this.testName = testName;
        this.testId = testId;
        this.variantId = variantId;
    }

    public String getTestName() {
        return testName;
    }

    public Long getTestId() {
        return testId;
    }

    public Long getVariantId() {
        return variantId;
    }
}
