/*
 * Chooses how EventStats folds an event's value: TRACK adds it, RECORD keeps the latest.
 */
package com.apptimize;

public enum EventType {
    TRACK,
    RECORD
}
