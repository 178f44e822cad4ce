/*
 * Stand-in for the e-signature service's Java REST client (not served by any registry): POSTs to
 * the service's REST base, taken from the system property sign.api.basePath, with the default
 * headers and the caller's; JSON answers are read with Gson.
 */
package com.adobe.sign.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

public class ApiClient {

    private static final Gson GSON = new Gson();

    private final Map<String, String> defaultHeaders = new LinkedHashMap<>();

    public ApiClient addDefaultHeader(String name, String value) {
        defaultHeaders.put(name, value);
        return this;
    }

    /**
     * POSTs body to the REST base plus path and reads the JSON answer as type. The header values
     * may be lists or single objects. An answer outside 2xx is an ApiException.
     */
    public <T> T post(String path, MultivaluedMap<?, ?> headers, String contentType, byte[] body, Class<T> type)
            throws ApiException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("sign.api.basePath") + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            defaultHeaders.forEach(connection::setRequestProperty);
            for (Map.Entry<?, ?> header : headers.entrySet()) {
                Object value = header.getValue();
                for (Object item : value instanceof List ? (List<?>) value : List.of(value)) {
                    connection.addRequestProperty(header.getKey().toString(), item.toString());
                }
            }
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            String answer;
            try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
                answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (!ok) {
                throw new ApiException(errorMessage(status, answer));
            }
            return GSON.fromJson(answer, type);
        } catch (IOException | JsonParseException e) {
            throw new ApiException(e.toString());
        }
    }

    private static String errorMessage(int status, String answer) {
        try {
            JsonObject error = GSON.fromJson(answer, JsonObject.class);
            if (error != null && error.has("message")) {
                return error.get("message").getAsString();
            }
        } catch (JsonParseException e) {
            // not JSON: the body itself is the message
        }
        return "HTTP " + status + " " + answer;
    }
}
