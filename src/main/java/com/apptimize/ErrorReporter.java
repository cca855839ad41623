/*
 * Logs each reported code under the class's simple name and keeps a running count per code; both
 * methods lock the object, so concurrent reports are not lost.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.Map;

public class ErrorReporter {

    private final Map<ErrorCode, Integer> counts = new EnumMap<>(ErrorCode.class);

    public synchronized void report(ErrorCode code) {
        ApptimizeLog.error(ErrorReporter.class.getSimpleName(), code.name());
        counts.merge(code, 1, Integer::sum);
    }

    public synchronized int getCount(ErrorCode code) {
        // A code that was never reported counts as zero.
        return counts.getOrDefault(code, 0);
    }
}
