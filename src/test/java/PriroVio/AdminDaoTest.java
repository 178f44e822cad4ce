/*
 * Checks that both AdminDao stores keep the same contract: the H2 in-memory database store and a
 * properties-file store over a temp file. The parameterized test inserts, reads, updates and
 * re-reads one tenant's record. It expects the environment's client credentials to survive
 * updates. The second test reads the file store while another thread keeps rewriting it.
 */
package PriroVio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adobe.sign.partner.context.Dependencies;
import com.adobe.sign.partner.jdbc.JdbcAccess;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class AdminDaoTest {

    static AdminDao fileStore() throws Exception {
        // This stub answers every lookup with a new Gson cast to the requested type, so it only
        // serves lookups of Gson. Both put methods ignore their arguments.
        Dependencies deps = new Dependencies() {
            @Override
            public <T> T get(Class<T> type) {
                return type.cast(new Gson());
            }

            @Override
            public void put(Object value) {
            }

            @Override
            public <T> void put(Class<T> type, T value) {
            }
        };
        return new AdminDaoProps(deps, Files.createTempFile("PriroVio", ".properties").toString());
    }

    static Stream<AdminDao> stores() throws Exception {
        JdbcDataSource h2 = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after connections close, so the
        // table created by the constructor survives between calls.
        h2.setURL("jdbc:h2:mem:admin;DB_CLOSE_DELAY=-1");
        return Stream.of(new AdminDaoDb(new JdbcAccess(h2)), fileStore());
    }

    @ParameterizedTest
    @MethodSource("stores")
    void keepsTheAdminRecordOfATenant(AdminDao store) {
        store.initialInsert("http://localhost/PriroVio/PriroVioOauth", "t1");
        Admin admin = store.selectAdmin("t1");
        // The test reads clientID and clientSecret from the environment and expects initialInsert
        // to have stored the same values.
        assertEquals(System.getenv("clientID"), admin.get_clientId());
        assertEquals(System.getenv("clientSecret"), admin.get_clientSecret());
        assertNull(admin.get_refreshToken());

        admin.set_api_point("http://localhost:8091/");
        admin.set_web_point("http://localhost:8091/web/");
        admin.set_refreshToken("refresh-1");
        admin.setOauthState("STATE1");
        admin.setOauthStateDate(Instant.parse("2026-12-18T10:15:30Z"));
        // After the update, client id, secret and redirect URI must come back unchanged, because
        // updateAdmin does not write them.
        store.updateAdmin(admin, "t1");

        Admin stored = store.selectAdmin("t1");
        assertEquals(System.getenv("clientID"), stored.get_clientId());
        assertEquals(System.getenv("clientSecret"), stored.get_clientSecret());
        assertEquals("http://localhost/PriroVio/PriroVioOauth", stored.get_redirect_uri());
        assertEquals("http://localhost:8091/", stored.get_api_point());
        assertEquals("http://localhost:8091/web/", stored.get_web_point());
        assertEquals("refresh-1", stored.get_refreshToken());
        assertEquals("STATE1", stored.getOauthState());
        assertEquals(Instant.parse("2026-12-18T10:15:30Z"), stored.getOauthStateDate());

        // An unknown tenant yields an empty record, not null.
        assertNull(store.selectAdmin("unknown").get_clientId());
    }

    @Test
    void theFileStoreKeepsTheRecordWhileAnotherRequestRewritesIt() throws Exception {
        AdminDao store = fileStore();
        store.initialInsert("http://localhost/PriroVio/PriroVioOauth", "t1");
        Admin admin = store.selectAdmin("t1");
        // Three hundred rewrites run on another thread while the loop below keeps reading. Every
        // read must still see the client id.
        CompletableFuture<Void> signIns = CompletableFuture.runAsync(() -> {
            for (int i = 0; i < 300; i++) {
                store.updateAdmin(admin, "t1");
            }
        });
        while (!signIns.isDone()) {
            assertEquals(System.getenv("clientID"), store.selectAdmin("t1").get_clientId());
        }
        // join rethrows any failure from the writer thread after the loop ends.
        signIns.join();
    }
}
