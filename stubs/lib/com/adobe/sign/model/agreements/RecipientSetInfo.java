/*
 * Stand-in for the e-signature service's Java REST client model (not served by any registry):
 * the fields the app sets, sent as JSON.
 */
package com.adobe.sign.model.agreements;

import java.util.List;

public class RecipientSetInfo {

    public enum RecipientSetRoleEnum { SIGNER }

    private List<RecipientInfo> recipientSetMemberInfos;
    private RecipientSetRoleEnum recipientSetRole;

    public void setRecipientSetMemberInfos(List<RecipientInfo> recipientSetMemberInfos) {
        this.recipientSetMemberInfos = recipientSetMemberInfos;
    }

    public void setRecipientSetRole(RecipientSetRoleEnum recipientSetRole) {
        this.recipientSetRole = recipientSetRole;
    }
}
