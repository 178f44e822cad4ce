/*
 * Keeps each tenant's admin record in the PRIROVIO_ADMIN table through JdbcAccess, one row per
 * tenant id. The constructor creates the table when it is absent, so it runs before any query.
 * initialInsert replaces the row with client credentials read from the environment. updateAdmin
 * rewrites only the five mutable columns, and selectAdmin maps the row back to an Admin.
 */
package PriroVio;

import com.adobe.sign.partner.jdbc.JdbcAccess;

import java.time.Instant;
import java.util.Objects;

/**
 * This class is used to Select/Update/Insert the e-signature admin data of each tenant in the
 * database, one row per tenant id. An unusable database throws IllegalStateException.
 */
public class AdminDaoDb implements AdminDao {

    /**
     * The order of these columns must match the positional rs.getString indexes in selectAdmin and
     * the value list in initialInsert.
     */
    private static final String COLUMNS = "CLIENTID, CLIENTSECRET, REDIRECT_URI, APIPOINT, WEBPOINT, REFRESHTOKEN, OAUTH_STATE, OAUTH_STATE_DATE";

    private final JdbcAccess jdbc;

    public AdminDaoDb(JdbcAccess jdbc) {
        this.jdbc = jdbc;
        jdbc.update("CREATE TABLE IF NOT EXISTS PRIROVIO_ADMIN (TENANT_ID VARCHAR(255) PRIMARY KEY, CLIENTID VARCHAR(255), "
                + "CLIENTSECRET VARCHAR(255), REDIRECT_URI VARCHAR(2048), APIPOINT VARCHAR(2048), WEBPOINT VARCHAR(2048), "
                + "REFRESHTOKEN VARCHAR(2048), OAUTH_STATE VARCHAR(255), OAUTH_STATE_DATE VARCHAR(64))");
    }

    @Override
    public void initialInsert(String redirectUri, String tenantId) {
        // Deleting first means a repeated initial insert for the same tenant replaces the row
        // instead of breaking the primary key.
        jdbc.update("DELETE FROM PRIROVIO_ADMIN WHERE TENANT_ID = ?", tenantId);
        jdbc.update("INSERT INTO PRIROVIO_ADMIN (TENANT_ID, " + COLUMNS + ") VALUES (?, ?, ?, ?, NULL, NULL, NULL, NULL, NULL)",
                tenantId, AdminDao.getClientId(), AdminDao.getClientSecret(), redirectUri);
    }

    @Override
    public void updateAdmin(Admin admin, String tenantId) {
        // Client id, secret and redirect URI are not written here, so they keep their
        // initialInsert values. A null state date is stored as SQL NULL through
        // Objects.toString(..., null).
        jdbc.update("UPDATE PRIROVIO_ADMIN SET APIPOINT = ?, WEBPOINT = ?, REFRESHTOKEN = ?, OAUTH_STATE = ?, OAUTH_STATE_DATE = ? WHERE TENANT_ID = ?",
                admin.get_api_point(), admin.get_web_point(), admin.get_refreshToken(), admin.getOauthState(),
                Objects.toString(admin.getOauthStateDate(), null), tenantId);
    }

    @Override
    public Admin selectAdmin(String tenantId) {
        Admin admin = jdbc.queryForObject("SELECT " + COLUMNS + " FROM PRIROVIO_ADMIN WHERE TENANT_ID = ?", rs -> {
            Admin row = new Admin();
            row.set_clientId(rs.getString(1));
            row.set_clientSecret(rs.getString(2));
            row.set_redirect_uri(rs.getString(3));
            row.set_api_point(rs.getString(4));
            row.set_web_point(rs.getString(5));
            row.set_refreshToken(rs.getString(6));
            row.setOauthState(rs.getString(7));
            String stateDate = rs.getString(8);
            row.setOauthStateDate(stateDate == null ? null : Instant.parse(stateDate));
            return row;
        }, tenantId);
        // A null result becomes an empty Admin with every field null, so callers can use its
        // getters without a null check.
        return admin == null ? new Admin() : admin;
    }
}
