/*
 * Checked exception that the controller tests expect for unknown property names or non-numeric
 * intervals.
 */
package com.apptimize;

public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}
