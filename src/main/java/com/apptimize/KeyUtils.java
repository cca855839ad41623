/*
 * String helpers for colon-separated keys.
 */
package com.apptimize;

public class KeyUtils {

    /**
     * Joins the parts that are neither null nor empty with ':'.
     */
    public static String buildKey(String prefix, String type, String name) {
        StringBuilder key = new StringBuilder();
        for (String part : new String[]{prefix, type, name}) {
            // Skipping null and empty parts avoids doubled or leading colons: buildKey("var",
            // null, "x") gives "var:x".
            if (part != null && !part.isEmpty()) {
                if (key.length() > 0) {
                    key.append(':');
                }
                key.append(part);
            }
        }
        return key.toString();
    }

    /**
     * The part of the key after its last ':'.
     */
    public static String displayName(String key) {
        // With no colon lastIndexOf is -1, so the whole key comes back; "var:String:title" gives
        // "title".
        return key.substring(key.lastIndexOf(':') + 1);
    }
}
