/*
 * Stand-in for the e-signature service's Java REST client (not served by any registry): the shared
 * default client.
 */
package com.adobe.sign.utils;

public final class Context {

    private static final ApiClient DEFAULT_API_CLIENT = new ApiClient();

    private Context() {
    }

    public static ApiClient getDefaultApiClient() {
        return DEFAULT_API_CLIENT;
    }
}
