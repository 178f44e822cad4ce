package PriroVio;

/**
 * The store of each tenant's e-signature admin record. The app's own OAuth client id and secret
 * come from the environment.
 */
public interface AdminDao {

    void initialInsert(String redirectUri, String tenantId);

    void updateAdmin(Admin admin, String tenantId);

    Admin selectAdmin(String tenantId);

    static String getClientId() {
        return System.getenv(AdobeConstants.CLIENTID);
    }

    static String getClientSecret() {
        return System.getenv(AdobeConstants.CLIENTSECRET);
    }
}
