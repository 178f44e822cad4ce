/*
 * Stand-in for the partner utility library's fluent markup writer (not served by any registry).
 */
package com.adobe.sign.partner.xhtml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;

public class XmlAppender {

    private final Writer out;
    private final Deque<String> opened = new ArrayDeque<>();

    public XmlAppender(Writer out) {
        this.out = out;
    }

    /** Writes a start tag and remembers it for close(). */
    public XmlAppender open(String name) throws IOException {
        return open(name, Collections.emptyMap());
    }

    public XmlAppender open(String name, Map<String, ?> attributes) throws IOException {
        out.write("<" + name);
        for (Map.Entry<String, ?> attribute : attributes.entrySet()) {
            out.write(" " + attribute.getKey() + "=\"" + XmlUtil.encodeValue(attribute.getValue() == null ? null : attribute.getValue().toString()) + "\"");
        }
        out.write(">");
        opened.push(name);
        return this;
    }

    /** Writes an empty element. */
    public XmlAppender append(String name) throws IOException {
        out.write("<" + name + "/>");
        return this;
    }

    /** Writes an element holding the escaped text. */
    public XmlAppender append(String name, String text) throws IOException {
        out.write("<" + name + ">" + XmlUtil.encodeValue(text) + "</" + name + ">");
        return this;
    }

    /** Ends the element opened last. */
    public XmlAppender close() throws IOException {
        out.write("</" + opened.pop() + ">");
        return this;
    }
}
