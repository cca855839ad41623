/*
 * A typed variable that is looked up by a derived key and falls back to its own default.
 */
package com.apptimize;

public class ApptimizeVar<T> {

    final String key;

    final Class<T> type;

    final T defaultValue;

    final String defaultString;

    public ApptimizeVar(String name, Class<T> type, T defaultValue) {
        // For name "title" and type String the key is "var:String:title".
        this.key = KeyUtils.buildKey("var", type.getSimpleName(), name);
        this.type = type;
        this.defaultValue = defaultValue;
        // Only String variables keep a string default; for every other type defaultString stays
        // null.
        this.defaultString = type == String.class ? (String) defaultValue : null;
    }
}
