/*
 * Stand-in for the partner utility library's markup escaping (not served by any registry).
 */
package com.adobe.sign.partner.xhtml;

public final class XmlUtil {

    private XmlUtil() {
    }

    /** The value with &amp; &lt; &gt; &quot; and &#39; escaped; null gives "". */
    public static String encodeValue(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
