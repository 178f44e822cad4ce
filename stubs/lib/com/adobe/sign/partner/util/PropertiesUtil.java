/*
 * Stand-in for the partner utility library's properties loader (not served by any registry).
 */
package com.adobe.sign.partner.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public final class PropertiesUtil {

    private static final String CLASSPATH = "classpath:";

    private PropertiesUtil() {
    }

    /** Loads the properties at url, a URL or "classpath:" and a class-path resource, into props. */
    public static Properties loadFromURL(Properties props, String url) throws IOException {
        InputStream in = url.startsWith(CLASSPATH)
                ? PropertiesUtil.class.getClassLoader().getResourceAsStream(url.substring(CLASSPATH.length()))
                : new URL(url).openStream();
        if (in == null) {
            throw new FileNotFoundException(url);
        }
        try (InputStream ins = in) {
            props.load(ins);
        }
        return props;
    }
}
