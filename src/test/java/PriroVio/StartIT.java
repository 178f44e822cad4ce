/*
 * Checks the tile's first visit with an empty store in both storage modes. The visit must answer a
 * 302 to PriroVioOauth with the tile as caller, and store the admin record: in H2 when the app
 * runs with the default database, otherwise as JSON under the tenant key in the properties file at
 * AdobeConstants.PROPERTY_FILE. The test ends in file mode, so the next start(true) restarts the
 * run.
 */
package PriroVio;

import static PriroVio.LocalRun.APP;
import static PriroVio.LocalRun.TENANT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class StartIT {

    @Test
    void theFirstTileVisitStoresTheAdminRecordInDefaultDbOrElseInTheFile() throws Exception {
        LocalRun.start(true);
        // Empties the admin table so that the next visit is a first visit.
        LocalRun.defaultDb().update("DELETE FROM PRIROVIO_ADMIN");
        assertStartsTheConnectFlow(new LocalRun.Browser().get(APP + "AdobeAdminRecruiting"));
        assertEquals(APP + "PriroVioOauth", LocalRun.store().selectAdmin(TENANT).get_redirect_uri());

        Path file = Path.of(AdobeConstants.PROPERTY_FILE);
        Files.deleteIfExists(file);
        // Passing false after true makes LocalRun stop the running app and start a new one.
        LocalRun.start(false);
        assertStartsTheConnectFlow(new LocalRun.Browser().get(APP + "AdobeAdminRecruiting"));
        Properties stored = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            stored.load(in);
        }
        assertTrue(stored.getProperty(TENANT).contains("\"REDIRECT_URI\":\"" + APP + "PriroVioOauth\""));
    }

    private static void assertStartsTheConnectFlow(HttpResponse<String> tile) {
        assertEquals(302, tile.statusCode());
        assertEquals(APP + "PriroVioOauth?caller=" + APP + "AdobeAdminRecruiting", LocalRun.location(tile));
    }
}
