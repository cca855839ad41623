/*
 * Static accessors for ApptimizeVar's package-private fields, letting same-package code read a
 * variable's key, type and defaults without instance getters.
 */
package com.apptimize;

public class VariableAccess {

    public static String getName(ApptimizeVar<?> variable) {
        return variable.key;
    }

    public static Class<?> getType(ApptimizeVar<?> variable) {
        return variable.type;
    }

    public static Object getDefaultValue(ApptimizeVar<?> variable) {
        return variable.defaultValue;
    }

    public static String getDefaultString(ApptimizeVar<?> variable) {
        return variable.defaultString;
    }
}
