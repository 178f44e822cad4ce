/*
 * Stand-in for the e-signature service's Java REST client (not served by any registry): the error
 * of a call, with the service's message.
 */
package com.adobe.sign.utils;

public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApiException(String message) {
        super(message);
    }
}
