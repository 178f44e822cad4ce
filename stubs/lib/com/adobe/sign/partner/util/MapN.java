/*
 * Stand-in for the partner utility library's map builder (not served by any registry).
 */
package com.adobe.sign.partner.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapN {

    private MapN() {
    }

    /** An insertion-ordered map of the given key, value pairs. */
    public static Map<String, Object> of(Object... keysAndValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            result.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return result;
    }
}
