/*
 * Stand-in for the e-signature service's Java REST client model (not served by any registry):
 * the fields the app sets, sent as JSON.
 */
package com.adobe.sign.model.agreements;

public class RecipientInfo {

    private String email;

    public void setEmail(String email) {
        this.email = email;
    }
}
