/*
 * Names the two separate attribute maps that the experiment manager keeps.
 */
package com.apptimize;

public enum AttributeScope {
    USER,
    DEVICE
}
