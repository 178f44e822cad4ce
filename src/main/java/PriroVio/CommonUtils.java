/*
 * Static helpers for an OAuth sign-in with the e-signature service, plus request and crypto
 * utilities. generateState stamps a random state and the current time on an Admin, sign_login
 * sends the browser to the authorization page carrying that state, and get_refresh_token later
 * accepts the callback only if its state matches within 300 seconds. That order is required: the
 * callback fails when no state was generated. The remaining helpers URL-encode, check referrer
 * hosts against an allow list, swap a redirect URL's host, build AES ciphers and read job
 * application ids from external ids.
 */
package PriroVio;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

	public static String decodeUri(String value) {

		try {
			// UTF-8 is a charset every JVM must support, so the catch is not expected to run. Note
			// that "+" decodes to a space.
			return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("AdobeAcrobatSignSF : URL-decode error : ", e);
			throw new IllegalStateException(e);
		}
	}

	public static String encodeUri(String value) {
		try {
			return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("AdobeAcrobatSignSF : URL-encode error : ", e);
			throw new IllegalStateException(e);
		}
	}

	public static Admin generateState(Admin admin) {
		// A 36-character UUID loses its four hyphens, leaving 32 uppercase hex characters.
		String stateId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
		admin.setOauthState(stateId);
		admin.setOauthStateDate(Instant.now());
		return admin;

	}

	public static Admin get_refresh_token(Admin admin, PriroVioSf sf, String auth_code, String state)
			throws Exception {
		/*
		 * The OAuth state must match the stored one and is only valid for 300 seconds.
		 */
		long oauthDatePrev = admin.getOauthStateDate() != null ? admin.getOauthStateDate().getEpochSecond() : 0;
		// With no stored date, oauthDatePrev is 0, so the difference is the whole epoch and the
		// state is rejected. Stored 1000 and now 1301 gives 301, which is also rejected.
		long oauthDateNow = Instant.now().getEpochSecond();
		if (null == state || !state.equals(admin.getOauthState()) || ((oauthDateNow - oauthDatePrev) > 300)) {
			LOGGER.info("AdobeAcrobatSignSF : invalid oauthState");
			throw new IllegalArgumentException("Not a valid state");
		}
		Map<String, ?> refresh_token_res = sf.get_refresh_token(auth_code, admin.get_clientId(),
				admin.get_clientSecret(), admin.get_redirect_uri());
		admin.set_api_point((String) refresh_token_res.get("api_access_point"));
		admin.set_web_point((String) refresh_token_res.get("web_access_point"));
		admin.set_refreshToken((String) refresh_token_res.get("refresh_token"));
		// Clearing the state makes it single-use: a replayed callback finds a null stored state
		// and fails the equals check.
		admin.setOauthState(null);
		admin.setOauthStateDate(null);

		return admin;
	}

	public static boolean signOauthRedirect(HttpServletRequest req, HttpServletResponse res, String redirectUrl,
			Object appRouterUrl) throws IOException {
		// A missing fromAdobe parameter means the flow has not started yet. In that case the user
		// is redirected with the full request URL as the caller, and false tells the caller to
		// stop. True means this request is the return trip.
		String caller = req.getRequestURL().toString();
		String adobeCallback = req.getParameter("fromAdobe");
		if (adobeCallback == null) {
			res.sendRedirect(replaceWithAppRouterUrl(redirectUrl, appRouterUrl) + "?" + AdobeConstants.CALLER + "=" + caller);
			return false;
		}
		return true;
	}

	public static void sign_login(HttpServletRequest req, HttpServletResponse res, Admin admin, String signOauthUrl) throws IOException {
		/*
		 * Redirect the user to the Adobe Sign OAuth authorization page
		 */
		String redirectUrl = signOauthUrl + "/public/oauth/v2?redirect_uri="
				+ encodeUri(admin.get_redirect_uri())
				+ "&response_type=code&client_id=" + admin.get_clientId()
				+ "&scope=user_login:self+agreement_send:group+agreement_write:group+agreement_read:group+user_read:self"
				+ "&state=" + admin.getOauthState();
		// Under the servlet API, encodeRedirectURL may append the session id when cookies are not
		// in use.
		res.sendRedirect(res.encodeRedirectURL(redirectUrl));
	}

	public static boolean isValidDomain(List<String> domainWhiteList, String referrer) {
		if (referrer == null) {
			return false;
		}
		try {
			// A referrer without a scheme, such as "example.com/x", parses with a null host and is
			// refused. Both "example.com" and ".example.com" in the list accept "a.example.com"
			// but not "badexample.com".
			URI uri = new URI(referrer);
			String host = uri.getHost();
			if (host == null) {
				return false;
			}
			// the host is a listed domain or one below it, so a host that only ends with the same text is not taken
			return domainWhiteList.stream().anyMatch(s -> StringUtils.equalsIgnoreCase(host, s)
					|| StringUtils.endsWithIgnoreCase(host, "." + StringUtils.removeStart(s, ".")));
		} catch (URISyntaxException e) {
			LOGGER.error("AdobeAcrobatSignSF : Error occurred while validating domain : ", e);
			return false;
		}
	}

	public static String replaceWithAppRouterUrl(String redirectUrl, Object appRouterUrl) {
		try {
			// java.net.URI always throws URISyntaxException if there is any invalid
			// characters in uri
			if (appRouterUrl == null) {
				return redirectUrl;
			}
			URI uri = new URI(redirectUrl);

			String host = uri.getHost();
			// A non-String appRouterUrl fails this cast, and the catch below returns the URL
			// unchanged.
			URI appUri = new URI((String) appRouterUrl);
			String appHost = appUri.getHost();
			if (host == null || appHost == null) {
				return redirectUrl;
			}
			return redirectUrl.replace(host, appHost);
		} catch (Exception e) {
			LOGGER.warn("AdobeAcrobatSignSF : Unable to replace App URL with App router URL : ", e);
			return redirectUrl;
		}
	}

	public static Cipher initEncryptCipher(SecretKey secretKey) {
		Cipher c = null;
		try {
			// On failure the method returns null, so callers must check the result before use.
			c = Cipher.getInstance("AES");
			c.init(Cipher.ENCRYPT_MODE, secretKey);
		} catch (NoSuchPaddingException | InvalidKeyException
				| NoSuchAlgorithmException ex) {
			LOGGER.warn("AdobeAcrobatSignSF : Unable to initialize encrypt cipher ", ex.getMessage());
		}
		return c;
	}

	public static Cipher initDecryptCipher(SecretKey secretKey) {
		Cipher decryptCipher = null;

		try {
			decryptCipher = Cipher.getInstance("AES");
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, decryptCipher.getParameters());
		} catch (InvalidKeyException
				| InvalidAlgorithmParameterException
				| NoSuchAlgorithmException
				| NoSuchPaddingException ex) {
			LOGGER.warn("AdobeAcrobatSignSF : Unable to initialize decrypt cipher ", ex.getMessage());
		}
		return decryptCipher;
	}
	
	public static String extractJobApplicationFromExternalId(String externalId) {

		// "a:b:c:d:JA" has five parts and yields "JA". "JA|x" yields "JA". "a:b" has too few colon
		// parts, so it falls back to the pipe split and returns "a:b" whole. A null externalId
		// returns null.
		String[] candDetails = null != externalId ? externalId.split(":") : new String[0];
		if (candDetails.length > 4) {
			// colon-separated external id
			return candDetails[4];
		} else {
			// pipe-separated external id, job application comes first
			candDetails = null != externalId ? externalId.split("\\|") : new String[] {null};
			return candDetails[0];
		}
	}
}
