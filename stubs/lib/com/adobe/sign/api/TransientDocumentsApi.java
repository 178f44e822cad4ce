/*
 * Stand-in for the e-signature service's Java REST client (not served by any registry).
 */
package com.adobe.sign.api;

import com.adobe.sign.model.transientDocuments.TransientDocumentResponse;
import com.adobe.sign.utils.ApiException;
import com.adobe.sign.utils.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

public class TransientDocumentsApi {

    /** Uploads a file: POST /transientDocuments, multipart with File-Name, Mime-Type and File. */
    public TransientDocumentResponse createTransientDocument(MultivaluedMap<?, ?> headers, String fileName, File file,
            String mimeType) throws ApiException {
        String boundary = UUID.randomUUID().toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"File-Name\"\r\n\r\n" + fileName + "\r\n");
            write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"Mime-Type\"\r\n\r\n" + mimeType + "\r\n");
            write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"File\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n");
            body.write(Files.readAllBytes(file.toPath()));
            write(body, "\r\n--" + boundary + "--\r\n");
        } catch (IOException e) {
            throw new ApiException(e.toString());
        }
        return Context.getDefaultApiClient().post("/transientDocuments", headers, "multipart/form-data; boundary=" + boundary,
                body.toByteArray(), TransientDocumentResponse.class);
    }

    private static void write(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }
}
