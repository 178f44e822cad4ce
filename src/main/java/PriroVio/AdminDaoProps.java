/*
 * Keeps each tenant's admin record for the signing integration in a Java properties file whose
 * path is given at construction: one entry per tenant ID, each holding a JSON object built with
 * Gson. The client id, client secret and refresh token are AES-encrypted and Base64-encoded before
 * storage. The key is kept Base64-encoded under "KEY" in the user Preferences node named after the
 * runtime class, and each public method creates it if it is absent. initialInsert creates a
 * tenant's entry, updateAdmin merges token, endpoint and OAuth-state fields into it, and
 * selectAdmin decrypts it back into an Admin. All three are synchronized on the instance, and the
 * two writers store the whole table back to the file.
 */
package PriroVio;

import com.adobe.sign.partner.context.Dependencies;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to Select/Update/Insert the data into a properties configuration file. This file stores
 * client id, client secret, refresh token, redirect URL, API point, Web point and the OAuth state. Client id,
 * client secret and refresh token are encrypted.
 */
public class AdminDaoProps implements AdminDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdminDaoProps.class);

    /**
     * Gson used to turn a tenant's field map into the JSON text of its property value, and back.
     */
    private final Gson gson;
    private final String property;
    /**
     * In-memory copy of the file; updateAdmin and selectAdmin reload it from disk first, while
     * initialInsert writes from whatever it already holds, and every store writes all tenants'
     * entries at once.
     */
    private final Properties config;

    /**
     * A missing or unreadable file is only logged and leaves config empty; the first initialInsert
     * then creates the file through FileWriter.
     */
    public AdminDaoProps(Dependencies deps, String property) {
        this.gson = deps.get(Gson.class);
        this.property = property;

        config = new Properties();
        try {
            reloadConfig();
        } catch (IOException ex) {
            LOGGER.warn("AdobeAcrobatSignSF : Property file is not available  : ", ex);
        } catch (Exception ex) {
            LOGGER.warn("AdobeAcrobatSignSF : Failed to construct Property : " ,ex);
        }
    }

    /**
     * Clears before loading so keys removed from the file do not linger; if opening the file
     * throws, the clear never runs and the old contents stay in memory.
     */
    private synchronized void reloadConfig() throws IOException {
        try (FileInputStream ins = new FileInputStream(property)) {
            config.clear();
            config.load(ins);
        }
    }

    protected String getPropertyName() {
        return property;
    }

    /**
     * Properties(defaults) does not copy entries: the new object falls back to config for lookups,
     * while anything set on it stays out of config.
     */
    protected Properties getConfigClone() {
        return new Properties(config);
    }

    /**
     * used to Insert the initial data of a tenant into the properties.
     *
     * @param redirectUri
     * @param tenantId
     */

    @Override
    public synchronized void initialInsert(String redirectUri, String tenantId) {
        String id = "KEY";
        // getClass() picks the runtime class, so a subclass reads and writes a different
        // Preferences node and key than this class.
        Preferences prefs = Preferences.userRoot().node(getClass().getName());
        String encodedKey = prefs.get(id, null);
        SecretKey secretKey = null;

        // A stored key is rebuilt from its Base64 text; a 128-bit key is 16 bytes, kept as 24
        // Base64 characters.
        if (encodedKey != null) {
            byte[] decodedKey = Base64.getDecoder().decode(encodedKey);
            secretKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
        } else {
            // With no stored key, a fresh 128-bit AES key is generated and flushed so later calls
            // find the same one; if generation fails secretKey stays null, and if the flush fails
            // the key is used for this call but only a warning is logged.
            try {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(128);
                secretKey = keyGen.generateKey();
                encodedKey = Base64.getEncoder().encodeToString(secretKey.getEncoded());
                prefs.put(id, encodedKey);
                prefs.flush();
            } catch (NoSuchAlgorithmException | BackingStoreException e) {
                LOGGER.warn("AdobeAcrobatSignSF : Unable to encrypt while inserting Acrobat Sign Admin Details in the properties : " , e);
            }
        }

        String clientIdEncr = null;
        String clientSecretEncr = null;

        try {
            // When CommonUtils returns no cipher, encryption is skipped and both encrypted values
            // go into the entry as null.
            Cipher aesCipher = CommonUtils.initEncryptCipher(secretKey);
            if (aesCipher != null) {
                // getBytes uses the platform default charset, and selectAdmin decodes with new
                // String, which uses the same default, so writer and reader must run with matching
                // defaults.
                byte[] byteDataToEncrypt = AdminDao.getClientId().getBytes();
                // doFinal resets the cipher to its initialized state, which lets the same
                // aesCipher encrypt the secret next.
                byte[] byteCipherclId = aesCipher.doFinal(byteDataToEncrypt);

                clientIdEncr = Base64.getEncoder().encodeToString(byteCipherclId);

                byteDataToEncrypt = AdminDao.getClientSecret().getBytes();
                byte[] byteCipherclSecret = aesCipher.doFinal(byteDataToEncrypt);
                clientSecretEncr = Base64.getEncoder().encodeToString(byteCipherclSecret);
            }
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            // Encryption failures surface as IllegalStateException, which the servlet catches
            // around its initialInsert call.
            LOGGER.error("AdobeAcrobatSignSF : Unable to encrypt client Details while inserting Acrobat Sign Admin Details in the properties: " , e);
            throw new IllegalStateException(e);
        }

        // A new entry starts with only the credentials and the redirect URI; the five other keys
        // are placeholders that updateAdmin fills in later.
        Map obj = new HashMap();

        obj.put("CLIENTID", clientIdEncr);
        obj.put("CLIENTSECRET", clientSecretEncr);
        obj.put("REDIRECT_URI", redirectUri);
        obj.put("APIPOINT", null);
        obj.put("WEBPOINT", null);
        obj.put("REFRESHTOKEN", null);
        obj.put("OAUTH_STATE", null);
        obj.put("OAUTH_STATE_DATE", null);

        String jsonText = gson.toJson(obj);

        // setProperty replaces any earlier entry for the same tenant ID, so a repeated insert
        // drops that tenant's tokens and endpoints.
        config.setProperty(tenantId, jsonText);

        // A write failure is only logged, and the new entry then exists only in memory until a
        // later store.
        try (FileWriter writer = new FileWriter(property)) {
            config.store(writer, "Properties");
        } catch (IOException e) {
            LOGGER.warn("AdobeAcrobatSignSF : Unable to insert Acrobat Sign Admin Details in the properties : ",e);
        }
    }

    /**
     * used to Update the data of a tenant in the properties.
     *
     * @param admin
     * @param tenantId
     */
    @Override
    public synchronized void updateAdmin(Admin admin, String tenantId) {
        // Same key lookup-or-create as initialInsert; all three methods must agree on the node and
        // the "KEY" entry, or stored values can no longer be decrypted.
        String id = "KEY";
        Preferences prefs = Preferences.userRoot().node(getClass().getName());
        SecretKey secretKey = null;
        String encodedKey = prefs.get(id, null);

        if (encodedKey != null) {
            byte[] decodedKey = Base64.getDecoder().decode(encodedKey);
            secretKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
        } else {
            try {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(128);
                secretKey = keyGen.generateKey();
                encodedKey = Base64.getEncoder().encodeToString(secretKey.getEncoded());
                prefs.put(id, encodedKey);
                prefs.flush();
            } catch (NoSuchAlgorithmException | BackingStoreException e) {
                LOGGER.warn("AdobeAcrobatSignSF : Unable to encrypt while updating Acrobat Sign Admin details in the properties : ",e);
            }
        }

        String refreshTokenEncr = null;
        try {
            Cipher aesCipher = CommonUtils.initEncryptCipher(secretKey);
            if (aesCipher != null) {
                // A null refresh token is stored as null; this is how the sign-out path clears it.
                if (admin.get_refreshToken() != null) {
                    byte[] byteDataToEncrypt = admin.get_refreshToken().getBytes();
                    byte[] byteCipherrefresh = aesCipher.doFinal(byteDataToEncrypt);
                    refreshTokenEncr = Base64.getEncoder().encodeToString(byteCipherrefresh);
                } else {
                    refreshTokenEncr = null;
                }

                // Reloads before reading so the merge starts from the file's current content
                // rather than from this instance's cached copy.
                reloadConfig();
                String jsonText = config.getProperty(tenantId);

                // The credential and redirect keys from the stored JSON are carried over
                // untouched; only the five fields below are overwritten.
                Map obj = gson.fromJson(jsonText, Map.class);

                obj.put("APIPOINT", admin.get_api_point());
                obj.put("WEBPOINT", admin.get_web_point());
                obj.put("REFRESHTOKEN", refreshTokenEncr);
                obj.put("OAUTH_STATE", admin.getOauthState());
                // The Instant is stored as its ISO-8601 text, which Instant.parse in selectAdmin
                // reads back; a null date stays null.
                obj.put("OAUTH_STATE_DATE", Objects.toString(admin.getOauthStateDate(), null));
                jsonText = gson.toJson(obj);
                // Map.replace changes only a key that is already present, so this never adds a new
                // tenant to the table.
                config.replace(tenantId, jsonText);
                // A failure writing the file goes to the IOException handler below and is only
                // logged.
                try (FileWriter fileWriter = new FileWriter(property)) {
                    config.store(fileWriter, "Properties");
                }
            }
        } catch (IOException ex) {
            LOGGER.warn("AdobeAcrobatSignSF : Unable to update Acrobat Sign Admin Details in the properties: ",ex);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            LOGGER.error("AdobeAcrobatSignSF : Error occurred while updating Acrobat Sign Admin Details in the properties: ",e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * used to Retrieve the data of a tenant from the properties.
     *
     * @param tenantId
     * @return  Admin object
     */
    @Override
    public synchronized Admin selectAdmin(String tenantId) {
        // An empty Admin comes back when there is no cipher, no tenant entry or no readable file;
        // the servlet tests get_clientId for null to spot this case.
        Admin admin = new Admin();

        String id = "KEY";
        Preferences prefs = Preferences.userRoot().node(getClass().getName());
        SecretKey secretKey = null;
        String encodedKey = prefs.get(id, null);

        if (encodedKey != null) {
            byte[] decodedKey = Base64.getDecoder().decode(encodedKey);
            secretKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
        } else {
            try {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(128);
                secretKey = keyGen.generateKey();
                encodedKey = Base64.getEncoder().encodeToString(secretKey.getEncoded());
                prefs.put(id, encodedKey);
                prefs.flush();
            } catch (NoSuchAlgorithmException | BackingStoreException e) {
                LOGGER.warn("AdobeAcrobatSignSF : Unable to encrypt while retrieving Acrobat Sign Admin Details from the properties : ",e);
            }
        }

        try {

            // One decrypt cipher serves every doFinal below, since each call resets it for the
            // next field.
            Cipher aesCipher = CommonUtils.initDecryptCipher(secretKey);

            if (aesCipher != null) {
                reloadConfig();
                String jsonText = config.getProperty(tenantId);
                // Gson returns null for null JSON text, which is what getProperty gives for an
                // unknown tenant.
                Map obj = gson.fromJson(jsonText, Map.class);
                // no entry for this tenant yet
                if (obj == null) {
                    return admin;
                }

                // Each encrypted field reverses the write path: Base64 decode, AES decrypt, then
                // bytes to String in the default charset.
                admin.set_clientId(new String(aesCipher.doFinal((Base64.getDecoder().decode(String.valueOf(obj.get("CLIENTID")))))));
                admin.set_clientSecret(new String(aesCipher.doFinal((Base64.getDecoder().decode(String.valueOf(obj.get("CLIENTSECRET")))))));
                admin.set_redirect_uri(String.valueOf(obj.get("REDIRECT_URI")));
                // Optional fields are set only when present, so a tenant that is not yet connected
                // keeps the Admin defaults for them.
                if (obj.get("APIPOINT") != null) {
                    admin.set_api_point(String.valueOf(obj.get("APIPOINT")));
                }
                if (obj.get("WEBPOINT") != null) {
                    admin.set_web_point(String.valueOf(obj.get("WEBPOINT")));
                }
                if (obj.get("REFRESHTOKEN") != null) {
                    admin.set_refreshToken(new String(aesCipher.doFinal((Base64.getDecoder().decode(String.valueOf(obj.get("REFRESHTOKEN")))))));
                }
                // Objects.toString with a null default keeps a missing state as null rather than
                // the text "null".
                admin.setOauthState(Objects.toString(obj.get("OAUTH_STATE"), null));
                String stateDateStr = Objects.toString(obj.get("OAUTH_STATE_DATE"), null);
                // Text that is not a valid ISO-8601 instant makes Instant.parse throw
                // DateTimeParseException, which none of the catch blocks below handle.
                admin.setOauthStateDate(stateDateStr == null ? null : Instant.parse(stateDateStr));
            }
        } catch (IOException ex) {
            LOGGER.warn("AdobeAcrobatSignSF : Unable to retrieve Acrobat Sign Admin Details from the properties : ",ex);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            // Decryption failures, such as a key that does not match the stored data, reach the
            // caller as IllegalStateException.
            LOGGER.error("AdobeAcrobatSignSF : Error occurred while retrieving Acrobat Sign Admin Details from the properties : ",e);
            throw new IllegalStateException(e);
        }

        return admin;
    }
    /**
     * Delegates to the standard field serialization; the static logger is not part of it.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }
}
