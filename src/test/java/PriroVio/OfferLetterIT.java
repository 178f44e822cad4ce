/*
 * End-to-end tests of the offer letter against the running app and the SuccessFactors and sign
 * stubs. A recruiter Browser whose referer is an SF page opens PriroVio for a job application. The
 * answer embeds an iframe of the stub's authoring page, and its agreementId leads to the agreement
 * the stub recorded. Posting to the authoring page and back to PriroVio writes the signing link
 * onto the candidate, and posting to apiesign signs, which sets off the app's callback. All tests
 * share one run and its database, so connected reconnects the tile whenever a test leaves no
 * refresh token, as the error test does when it calls resetTile.
 */
package PriroVio;

import static PriroVio.LocalRun.APP;
import static PriroVio.LocalRun.SIGN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.core.connectivity.api.configuration.DestinationConfiguration;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.FileConnectivityConfiguration;
import standin.SfStub;
import standin.SignStub;
import standin.Start;

class OfferLetterIT {

    private static final String SF_PAGE = "https://acme.successfactors.com/xi/ui/rcmjobapplication/pages/offer.xhtml";
    /**
     * Captures the agreement id from an iframe src that starts with the sign stub's URL. For
     * example, "src='" + SIGN + "public/authoring?agreementId=ab12'" gives ab12. Only word
     * characters are captured.
     */
    private static final Pattern AUTHORING = Pattern.compile("src='" + Pattern.quote(SIGN) + "public/authoring\\?agreementId=(\\w+)'");

    /**
     * JUnit creates a new test instance per test by default, so each test starts with a recruiter
     * that has no cookies.
     */
    private final LocalRun.Browser recruiter = new LocalRun.Browser();
    private Start run;

    @BeforeEach
    void connected() throws Exception {
        // Reuses the run if it already has the default database, and restarts it if StartIT last
        // left it in file mode.
        run = LocalRun.start(true);
        if (LocalRun.store().selectAdmin(LocalRun.TENANT).get_refreshToken() == null) {
            // Uses a separate Browser so that the connect flow leaves no cookies on the recruiter.
            new LocalRun.Browser().connect();
        }
        // The app accepts the call only with an SF referer, as sendMistakesEndOnTheErrorPage
        // shows.
        recruiter.referer = SF_PAGE;
    }

    /** Sends the application's offer letter; answers the agreement. */
    private SignStub.Agreement send(String jobApplication) throws Exception {
        return agreementShownOn(recruiter.get(APP + "PriroVio?JobApplication=" + jobApplication));
    }

    /** The agreement whose authoring page the page's iframe shows. */
    private SignStub.Agreement agreementShownOn(HttpResponse<String> page) {
        Matcher iframe = AUTHORING.matcher(page.body());
        // The page body is the failure message, so a missing iframe shows what the app answered
        // instead.
        assertTrue(iframe.find(), page.body());
        return run.sign.agreement(iframe.group(1));
    }

    /** Sends for signature on the authoring page, then goes back to SF. */
    private HttpResponse<String> sendAndGoBack(SignStub.Agreement agreement) throws Exception {
        // Stands in for the recruiter pressing send inside the iframe. Only after that is the
        // externalId posted to PriroVio, which redirects to SF.
        recruiter.post(SIGN + "public/authoring", "agreementId", agreement.id);
        return recruiter.post(APP + "PriroVio", "externalId", agreement.externalId);
    }

    @Test
    void sendCreatesTheAgreementWithoutTheLinksBackToTheApp() throws Exception {
        HttpResponse<String> page = recruiter.get(APP + "PriroVio?JobApplication=101");
        SignStub.Agreement agreement = agreementShownOn(page);
        assertTrue(page.body().contains("<iframe"));
        // The page's hidden externalId and the agreement's externalId must be the same string,
        // since sendAndGoBack posts the agreement's value back to PriroVio.
        assertEquals("urn:aseid:SuccessFactors:acme:101", LocalRun.field(page.body(), "externalId"));

        assertEquals("urn:aseid:SuccessFactors:acme:101", agreement.externalId);
        assertEquals("ann.lee@example.com", agreement.email);
        assertEquals(APP + "PriroVioCallback", agreement.callback);
        // The letter's links back to the app are expected to be gone, leaving only the benefits
        // link.
        assertEquals(List.of("http://localhost/careers/benefits.html"), LocalRun.links(agreement.pdf));
    }

    @Test
    void backToSfPutsTheSigningUrlOnTheCandidate() throws Exception {
        SignStub.Agreement agreement = send("101");

        HttpResponse<String> back = sendAndGoBack(agreement);

        assertEquals("https://acme.successfactors.com", LocalRun.location(back));
        // Application 101 belongs to candidate 501 in the SF stub. The field holds a label and the
        // stub's apiesign URL with pid set to the agreement id.
        assertEquals("[Sign Here][" + SIGN + "public/apiesign?pid=" + agreement.id + "]",
                run.sf.entity("Candidate", "501").get("cust_offerLetter"));
        // the service finds no agreement for an application that was never sent
        assertEquals("https://acme.successfactors.com",
                LocalRun.location(recruiter.post(APP + "PriroVio", "externalId", "urn:aseid:SuccessFactors:acme:102")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void signingWritesTheSignedLetterAndTheStatusToSf() throws Exception {
        SignStub.Agreement agreement = send("103");
        sendAndGoBack(agreement);

        HttpResponse<String> signed = recruiter.post(SIGN + "public/apiesign", "pid", agreement.id);

        // The sign stub reports the HTTP status of the app's callback in its answer, so 200 means
        // the app handled the SIGNED call.
        assertTrue(signed.body().contains("callback answered 200"), signed.body());
        Map<String, Object> application = run.sf.entity("JobApplication", "103");
        assertEquals("22", application.get("appStatusSetItemId"));
        Map<String, Object> attachment = (Map<String, Object>) application.get("priroVioAttachment");
        // The attachment must hold exactly the bytes of the PDF the stub received, Base64 encoded.
        assertEquals(Base64.getEncoder().encodeToString(agreement.pdf), attachment.get("fileContent"));
        // Application 103 belongs to candidate 503; after signing, the field is left as two empty
        // brackets.
        assertEquals("[][]", run.sf.entity("Candidate", "503").get("cust_offerLetter"));
    }

    @Test
    void sendMistakesEndOnTheErrorPage() throws Exception {
        assertTrue(recruiter.get(APP + "PriroVio").body().contains("JobApplication ID is empty, wrong call!"));
        assertTrue(recruiter.get(APP + "PriroVio?JobApplication=102").body().contains("Please save the OfferLetter"));

        recruiter.referer = "https://evil.example.com/xi/ui/offer.xhtml";
        assertTrue(recruiter.get(APP + "PriroVio?JobApplication=101").body().contains("Not a Valid Domain"));
        // The host ends in successfactors.com without a dot before it, and it must still be
        // rejected.
        recruiter.referer = "https://evilsuccessfactors.com/xi/ui/offer.xhtml";
        assertTrue(recruiter.get(APP + "PriroVio?JobApplication=101").body().contains("Not a Valid Domain"));
        // A request with no Referer header at all is rejected as well.
        recruiter.referer = null;
        assertTrue(recruiter.get(APP + "PriroVio?JobApplication=101").body().contains("Not a Valid Domain"));

        recruiter.referer = SF_PAGE;
        Admin admin = LocalRun.store().selectAdmin(LocalRun.TENANT);
        // Points the stored API access point away from the sign stub. The app must refuse before
        // writing the letter file, which is named after the candidate's email.
        admin.set_api_point("http://evil.example.com");
        LocalRun.store().updateAdmin(admin, LocalRun.TENANT);
        assertTrue(recruiter.get(APP + "PriroVio?JobApplication=101").body().contains("Invalid Adobe Acrobat Sign API Access Point"));
        assertFalse(new File("target/tomcat/webapps/PriroVio/OfferLetter_ann.lee@example.com.pdf").exists());

        // This leaves the tile without a token, so the next test's connected runs the connect flow
        // again.
        LocalRun.resetTile();
        assertTrue(recruiter.get(APP + "PriroVio?JobApplication=101").body().contains("Please connect to PriroVio!"));
    }

    @Test
    void aRepeatedOrMistakenCallbackChangesNothing() throws Exception {
        SignStub.Agreement agreement = send("101");
        sendAndGoBack(agreement);
        recruiter.post(SIGN + "public/apiesign", "pid", agreement.id);
        Map<String, Object> application = run.sf.entity("JobApplication", "101");
        Map<String, Object> candidate = run.sf.entity("Candidate", "501");

        // Sent after the stub's own callback, so this is the second SIGNED call. It must answer an
        // empty body and leave both SF entities unchanged.
        assertEquals("", recruiter.get(APP + "PriroVioCallback?documentKey=" + agreement.id + "&status=SIGNED").body());
        assertEquals(application, run.sf.entity("JobApplication", "101"));
        assertEquals(candidate, run.sf.entity("Candidate", "501"));
        assertEquals("Wrong Call!", recruiter.get(APP + "PriroVioCallback").body().trim());

        // SF moves the application back; a callback with a status outside the list still does nothing
        DestinationConfiguration odata = new FileConnectivityConfiguration().getConfiguration(AdobeConstants.SUCCESSFACTORS);
        // Writes the status straight into the SF stub's upsert endpoint, using the Basic
        // authorization built from the same destination the app reads.
        recruiter.send(HttpRequest.newBuilder(URI.create(odata.getProperty("URL") + "/odata/v2/upsert"))
                .header("Authorization", SfStub.basicAuthorization(odata))
                .POST(HttpRequest.BodyPublishers.ofString("{\"__metadata\":{\"uri\":\"JobApplication(101)\"},\"appStatusSetItemId\":\"21\"}")));
        assertEquals("", recruiter.get(APP + "PriroVioCallback?documentKey=" + agreement.id + "&status=OUT_FOR_SIGNATURE").body());
        // Status 21 must survive a callback whose status is not in the handled list.
        assertEquals("21", run.sf.entity("JobApplication", "101").get("appStatusSetItemId"));
    }
}
