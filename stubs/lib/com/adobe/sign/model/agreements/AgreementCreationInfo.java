/*
 * Stand-in for the e-signature service's Java REST client model (not served by any registry):
 * the fields the app sets, sent as JSON.
 */
package com.adobe.sign.model.agreements;

public class AgreementCreationInfo {

    private DocumentCreationInfo documentCreationInfo;
    private InteractiveOptions options;

    public void setDocumentCreationInfo(DocumentCreationInfo documentCreationInfo) {
        this.documentCreationInfo = documentCreationInfo;
    }

    public void setOptions(InteractiveOptions options) {
        this.options = options;
    }
}
