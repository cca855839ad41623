/*
 * Owns one EventStats and one ErrorReporter for its whole life and always hands out the same
 * instances, so every caller shares the counts.
 */
package com.apptimize;

/**
 * The tracker: the events and the errors seen so far.
 */
public class Tracker {

    private final EventStats eventStats = new EventStats();

    private final ErrorReporter errorReporter = new ErrorReporter();

    public EventStats getEventStats() {
        return eventStats;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }
}
