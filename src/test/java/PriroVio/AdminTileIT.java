/*
 * Integration tests that drive the admin tile and OAuth relay of a locally started app against a
 * local sign service, using LocalRun's browser. They cover connect, sign-out, the state check on
 * the OAuth return and the relay's caller whitelist. Each test checks the HTTP responses and the
 * admin record in the store.
 */
package PriroVio;

import static PriroVio.LocalRun.APP;
import static PriroVio.LocalRun.SIGN;
import static PriroVio.LocalRun.TENANT;
import static PriroVio.LocalRun.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.time.Instant;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdminTileIT {

    private final LocalRun.Browser browser = new LocalRun.Browser();

    @BeforeEach
    void newTile() throws Exception {
        // Before each test, the local run is started and the tile is reset.
        LocalRun.start(true);
        LocalRun.resetTile();
    }

    @Test
    void connectSignsInAtTheSignService() throws Exception {
        HttpResponse<String> tile = browser.connect();

        assertTrue(tile.body().contains("Successfully signed in as Ada"), tile.body());
        Admin admin = LocalRun.store().selectAdmin(TENANT);
        assertEquals(SIGN.substring(0, SIGN.length() - 1), admin.get_api_point());
        assertEquals(SIGN, admin.get_web_point());
        // A completed connect leaves no pending state behind.
        assertNull(admin.getOauthState());
    }

    @Test
    void signOutRevokesTheTokenAndLearnMoreShowsTheHelp() throws Exception {
        browser.connect();
        String refreshToken = LocalRun.store().selectAdmin(TENANT).get_refreshToken();

        HttpResponse<String> signOut = browser.post(APP + "AdobeAdminRecruiting", "signout", "");

        // Sign-out redirects to the sign service's public/logout page.
        assertEquals(SIGN + "public/logout", LocalRun.location(signOut));
        Admin admin = LocalRun.store().selectAdmin(TENANT);
        assertNull(admin.get_refreshToken());
        assertNull(admin.get_api_point());
        assertNull(admin.get_web_point());
        // The old refresh token must now be refused by the sign service with 400.
        assertEquals(400, browser.post(SIGN + "oauth/v2/refresh", "grant_type", "refresh_token", "refresh_token", refreshToken,
                "client_id", admin.get_clientId(), "client_secret", admin.get_clientSecret()).statusCode());
        // With no token the tile redirects to the OAuth relay with a caller parameter, and a
        // second sign-out still answers 200.
        assertTrue(LocalRun.location(browser.get(APP + "AdobeAdminRecruiting")).startsWith(APP + "PriroVioOauth?caller="));
        assertEquals(200, browser.post(APP + "AdobeAdminRecruiting", "signout", "").statusCode());

        assertEquals(AdobeConstants.HELP, LocalRun.location(browser.post(APP + "AdobeAdminRecruiting", "learn", "")));
    }

    @Test
    void aCodeIsTakenOnlyForTheStoredFreshStateAndDenyShowsTheErrorState() throws Exception {
        HttpResponse<String> consent = browser.follow(browser.get(APP + "AdobeAdminRecruiting"));
        // A return whose state differs from the stored one fails with 500 and stores no token.
        HttpResponse<String> otherState = browser.follow(browser.post(SIGN + "public/oauth/v2",
                "redirect_uri", field(consent.body(), "redirect_uri"), "state", "ANOTHERSTATE", "decision", "allow"));
        assertEquals(500, otherState.statusCode());
        assertNull(LocalRun.store().selectAdmin(TENANT).get_refreshToken());

        Admin admin = LocalRun.store().selectAdmin(TENANT);
        // Makes the stored state 301 seconds old, so the right state is still refused as stale.
        admin.setOauthStateDate(Instant.now().minusSeconds(301));
        LocalRun.store().updateAdmin(admin, TENANT);
        HttpResponse<String> stale = browser.follow(browser.post(SIGN + "public/oauth/v2",
                "redirect_uri", field(consent.body(), "redirect_uri"), "state", field(consent.body(), "state"), "decision", "allow"));
        assertEquals(500, stale.statusCode());
        assertNull(LocalRun.store().selectAdmin(TENANT).get_refreshToken());

        consent = browser.follow(browser.get(APP + "AdobeAdminRecruiting"));
        // Denying consent shows an error page and stores no token.
        HttpResponse<String> denied = browser.follow(browser.post(SIGN + "public/oauth/v2",
                "redirect_uri", field(consent.body(), "redirect_uri"), "state", field(consent.body(), "state"), "decision", "deny"));
        assertTrue(denied.body().contains("You need to be a paid subscriber"), denied.body());
        assertNull(LocalRun.store().selectAdmin(TENANT).get_refreshToken());
    }

    @Test
    void theRelayKeepsOnlyAllowedCallers() throws Exception {
        // A caller outside the allowed list gets an empty 200 response.
        HttpResponse<String> offList = browser.get(APP + "PriroVioOauth?caller=https://evil.example.com/AdobeAdminRecruiting");
        assertEquals(200, offList.statusCode());
        assertEquals("", offList.body());

        // A code without a caller is refused as Not a Valid Domain, and a call with no parameters
        // gets Wrong Call!.
        HttpResponse<String> noCaller = browser.get(APP + "PriroVioOauth?code=c1&state=s1");
        assertTrue(noCaller.body().contains("Not a Valid Domain"), noCaller.body());

        assertEquals("Wrong Call!", browser.get(APP + "PriroVioOauth").body().trim());
    }
}
