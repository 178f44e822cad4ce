/*
 * Stand-in for the partner utility library's store of shared objects (not served by any registry):
 * only the members the app calls.
 */
package com.adobe.sign.partner.context;

public interface Dependencies {

    /** The object stored under the given class, or null. */
    <T> T get(Class<T> type);

    /** Stores the object under its own class. */
    void put(Object value);

    <T> void put(Class<T> type, T value);
}
