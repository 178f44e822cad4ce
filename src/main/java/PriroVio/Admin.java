/*
 * Holds one tenant's e-signature admin record as plain mutable state, with a getter and a setter
 * for each field and no checks. Every field starts null and can be set back to null. AdminDaoDb
 * fills it from a table row and writes part of it back.
 */
package PriroVio;

import java.time.Instant;

/**
 * The e-signature admin record of a tenant: the OAuth client, the access points, the refresh token
 * and the pending OAuth state.
 */
public class Admin {

    private String clientId;
    private String clientSecret;
    private String redirectUri;
    private String apiPoint;
    private String webPoint;
    /**
     * PriroVio.doGet treats a null refresh token as a tenant that has not connected.
     */
    private String refreshToken;
    /**
     * AdminTileIT expects this to be null again after a completed connect.
     */
    private String oauthState;
    /**
     * AdminDaoDb stores this as ISO-8601 text through toString and reads it back with
     * Instant.parse.
     */
    private Instant oauthStateDate;

    public String get_clientId() {
        return clientId;
    }

    public void set_clientId(String clientId) {
        this.clientId = clientId;
    }

    public String get_clientSecret() {
        return clientSecret;
    }

    public void set_clientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String get_redirect_uri() {
        return redirectUri;
    }

    public void set_redirect_uri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String get_api_point() {
        return apiPoint;
    }

    public void set_api_point(String apiPoint) {
        this.apiPoint = apiPoint;
    }

    public String get_web_point() {
        return webPoint;
    }

    public void set_web_point(String webPoint) {
        this.webPoint = webPoint;
    }

    public String get_refreshToken() {
        return refreshToken;
    }

    public void set_refreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getOauthState() {
        return oauthState;
    }

    public void setOauthState(String oauthState) {
        this.oauthState = oauthState;
    }

    public Instant getOauthStateDate() {
        return oauthStateDate;
    }

    public void setOauthStateDate(Instant oauthStateDate) {
        this.oauthStateDate = oauthStateDate;
    }
}
