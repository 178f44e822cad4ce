/*
 * Stand-in for the e-signature service's Java REST client model (not served by any registry):
 * the answer to an upload, read from JSON.
 */
package com.adobe.sign.model.transientDocuments;

public class TransientDocumentResponse {

    private String transientDocumentId;

    public String getTransientDocumentId() {
        return transientDocumentId;
    }
}
