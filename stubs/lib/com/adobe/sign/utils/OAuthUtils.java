/*
 * Stand-in for the e-signature service's Java REST client (not served by any registry).
 */
package com.adobe.sign.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class OAuthUtils {

    private OAuthUtils() {
    }

    /** The decoded value of key among "key=value" pairs, or null. */
    public static String getValueByKey(String[] pairs, String key) {
        for (String pair : pairs) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue[0].equals(key)) {
                return keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }
}
