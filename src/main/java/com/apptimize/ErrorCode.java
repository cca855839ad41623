/*
 * Kinds of error that ErrorReporter logs and counts.
 */
package com.apptimize;

public enum ErrorCode {
    INVALID_VARIABLE
}
