/*
 * Stand-in for the e-signature service's Java REST client model (not served by any registry):
 * the answer to an agreement creation, read from JSON.
 */
package com.adobe.sign.model.agreements;

public class AgreementCreationResponse {

    private String embeddedCode;

    public String getEmbeddedCode() {
        return embeddedCode;
    }
}
