/*
 * Stand-in for the e-signature service's Java REST client model (not served by any registry):
 * the fields the app sets, sent as JSON.
 */
package com.adobe.sign.model.agreements;

public class ExternalId {

    private String id;

    public void setId(String id) {
        this.id = id;
    }
}
