/*
 * Declares the callbacks the experiment manager fires when a test runs and after a batch of
 * entries is processed.
 */
package com.apptimize;

public class Apptimize {

    public interface OnExperimentRunListener {
        void onExperimentRun(ApptimizeTestInfo testInfo, boolean firstRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }
}
