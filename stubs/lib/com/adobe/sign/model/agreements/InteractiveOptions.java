/*
 * Stand-in for the e-signature service's Java REST client model (not served by any registry):
 * the fields the app sets, sent as JSON.
 */
package com.adobe.sign.model.agreements;

public class InteractiveOptions {

    private Boolean sendThroughWeb;
    private Boolean authoringRequested;
    private Boolean autoLoginUser;
    private Boolean noChrome;

    public void setSendThroughWeb(Boolean sendThroughWeb) {
        this.sendThroughWeb = sendThroughWeb;
    }

    public void setAuthoringRequested(Boolean authoringRequested) {
        this.authoringRequested = authoringRequested;
    }

    public void setAutoLoginUser(Boolean autoLoginUser) {
        this.autoLoginUser = autoLoginUser;
    }

    public void setNoChrome(Boolean noChrome) {
        this.noChrome = noChrome;
    }
}
