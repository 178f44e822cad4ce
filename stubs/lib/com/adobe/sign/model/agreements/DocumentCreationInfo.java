/*
 * Stand-in for the e-signature service's Java REST client model (not served by any registry):
 * the fields the app sets, sent as JSON.
 */
package com.adobe.sign.model.agreements;

import java.util.List;

public class DocumentCreationInfo {

    /**
     * Only ESIGN exists in this stub, unlike the service's client model, which also has WRITTEN.
     */
    public enum SignatureTypeEnum { ESIGN }

    public enum SignatureFlowEnum { SENDER_SIGNATURE_NOT_REQUIRED }

    private String name;
    private List<FileInfo> fileInfos;
    private List<RecipientSetInfo> recipientSetInfos;
    private SignatureTypeEnum signatureType;
    private SignatureFlowEnum signatureFlow;
    private ExternalId externalId;
    private String callbackInfo;

    public void setName(String name) {
        this.name = name;
    }

    public void setFileInfos(List<FileInfo> fileInfos) {
        this.fileInfos = fileInfos;
    }

    public void setRecipientSetInfos(List<RecipientSetInfo> recipientSetInfos) {
        this.recipientSetInfos = recipientSetInfos;
    }

    public void setSignatureType(SignatureTypeEnum signatureType) {
        this.signatureType = signatureType;
    }

    public void setSignatureFlow(SignatureFlowEnum signatureFlow) {
        this.signatureFlow = signatureFlow;
    }

    public void setExternalId(ExternalId externalId) {
        this.externalId = externalId;
    }

    public void setCallbackInfo(String callbackInfo) {
        this.callbackInfo = callbackInfo;
    }
}
