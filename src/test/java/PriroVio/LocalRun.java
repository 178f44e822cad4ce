/*
 * Starts the app with standin.Start inside the test JVM and gives the integration tests what they
 * share. It keeps one running instance and restarts it only when a caller asks for the other
 * database choice. It reaches the H2 database at Start.H2_URL through an AdminDaoDb, reads quoted
 * form field values out of HTML, and lists the link URIs of a PDF. Its Browser keeps its own
 * cookies, sends its referer with each request, follows redirects only while they stay on
 * localhost, and drives the tile's connect flow. OfferLetterIT and StartIT call start before using
 * the store or a browser.
 */
package PriroVio;

import com.adobe.sign.partner.jdbc.JdbcAccess;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.jdbcx.JdbcDataSource;

import standin.Start;

/** The README's local run, started in the test's JVM, and a browser that keeps its cookies. */
final class LocalRun {

    /**
     * Both ports come from the app.port and sign.port system properties, read once when the class
     * loads. An unset property makes Integer.getInteger return null, which ends up as the text
     * "null" in the URL.
     */
    static final String APP = "http://localhost:" + Integer.getInteger("app.port") + "/PriroVio/";
    static final String SIGN = "http://localhost:" + Integer.getInteger("sign.port") + "/";
    /** The tenant of a request URL without '-'. */
    static final String TENANT = "me";

    /**
     * The one instance shared by every test class in this JVM; start is its only writer.
     */
    private static Start running;
    private static boolean runningWithDefaultDb;

    private LocalRun() {
    }

    /**
     * Synchronized so that two callers cannot both see null and start twice. For example,
     * start(true) followed by start(true) returns the same instance, while start(true) followed by
     * start(false) stops the first instance and starts a new one.
     */
    static synchronized Start start(boolean withDefaultDb) throws Exception {
        if (running != null && runningWithDefaultDb != withDefaultDb) {
            running.stop();
            running = null;
        }
        if (running == null) {
            running = Start.start(withDefaultDb);
            runningWithDefaultDb = withDefaultDb;
        }
        return running;
    }

    /**
     * A new data source is built on each call, with user sa and no password set. Each call to
     * update or queryForObject opens and closes its own connection.
     */
    static JdbcAccess defaultDb() {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL(Start.H2_URL);
        dataSource.setUser("sa");
        return new JdbcAccess(dataSource);
    }

    /**
     * Always uses the H2 database, whatever mode start was given. StartIT reads the file store
     * itself when it starts without the default database.
     */
    static AdminDao store() {
        return new AdminDaoDb(defaultDb());
    }

    /** A tile that is not connected: its record holds the client and no token. */
    static void resetTile() {
        store().initialInsert(APP + "PriroVioOauth", TENANT);
    }

    static String field(String html, String name) {
        // Matches only single-quoted attributes, with name before value. The name goes into the
        // regex unescaped and only the first match counts. For example, "name='state' value='x1'"
        // gives "x1", and no match gives null.
        Matcher matcher = Pattern.compile("name='" + name + "' value='([^']*)'").matcher(html);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The URIs of the link annotations of a PDF. */
    static List<String> links(byte[] pdf) throws IOException {
        List<String> links = new ArrayList<>();
        PdfReader reader = new PdfReader(pdf);
        // PdfReader numbers pages from 1.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            PdfArray annotations = reader.getPageN(page).getAsArray(PdfName.ANNOTS);
            // A page without an /Annots array is skipped by the null check.
            for (int i = 0; annotations != null && i < annotations.size(); i++) {
                // Every annotation must carry an /A action with a /URI string. Otherwise getAsDict
                // or getAsString returns null and the next call throws NullPointerException.
                PdfDictionary action = annotations.getAsDict(i).getAsDict(PdfName.A);
                links.add(action.getAsString(PdfName.URI).toString());
            }
        }
        return links;
    }

    static final class Browser {
        /**
         * The JDK HttpClient does not follow redirects unless told to, so 3xx answers reach the
         * caller and follow decides which to pursue. Cookies live in this Browser's own
         * CookieManager, so two Browsers never share a session.
         */
        private final HttpClient client = HttpClient.newBuilder()
                .cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
        /**
         * When this is null, no Referer header is sent.
         */
        String referer;

        HttpResponse<String> get(String url) throws Exception {
            return send(HttpRequest.newBuilder(URI.create(url)).GET());
        }

        /** POSTs a form of name, value pairs. */
        HttpResponse<String> post(String url, String... form) throws Exception {
            StringBuilder body = new StringBuilder();
            // The arguments alternate between name and value, so an odd count throws
            // ArrayIndexOutOfBoundsException. Only values are encoded: post(url, "pid", "a b")
            // sends "pid=a+b".
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
            }
            return send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        }

        /** Follows the redirects that stay on this machine. */
        HttpResponse<String> follow(HttpResponse<String> response) throws Exception {
            while (response.statusCode() / 100 == 3 && URI.create(location(response)).getHost().equals("localhost")) {
                response = get(location(response));
            }
            return response;
        }

        /** Connects the tile: the admin allows access on the sign stub's consent page. */
        HttpResponse<String> connect() throws Exception {
            // The tile redirects through the app to the sign stub's consent page, which is also on
            // localhost, so follow lands on that page. The hidden fields are then posted back with
            // the allow decision, and the final follow returns to the app.
            HttpResponse<String> consent = follow(get(APP + "AdobeAdminRecruiting"));
            return follow(post(SIGN + "public/oauth/v2", "redirect_uri", field(consent.body(), "redirect_uri"),
                    "state", field(consent.body(), "state"), "decision", "allow"));
        }

        /**
         * The common path for get and post. Tests also call it directly with their own builders,
         * and those requests get the Referer too.
         */
        HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
            if (referer != null) {
                request.header("Referer", referer);
            }
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }
    }

    /**
     * Returns an empty string when there is no Location header, so callers can compare or parse it
     * without a null check.
     */
    static String location(HttpResponse<?> response) {
        return response.headers().firstValue("Location").orElse("");
    }
}
