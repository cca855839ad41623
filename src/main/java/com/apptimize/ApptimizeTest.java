/*
 * Base class for code-block tests; the controller tests expect baseline to run whenever no
 * assigned variant applies.
 */
package com.apptimize;

/**
 * A code-block test: its variants are its other public methods without arguments,
 * each named by a bucket and invoked by reflection.
 */
public abstract class ApptimizeTest {

    public abstract void baseline();
}
