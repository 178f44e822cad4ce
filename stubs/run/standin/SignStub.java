/*
 * Stand-in for the e-signature service on loopback (OAuth 2 and REST v5), its state in memory: one
 * OAuth client, one user, the consent, authoring and signing pages, and the callback of a signed
 * agreement. A path with doubled '/' is served as if single; the API access point is handed out
 * without the trailing '/'.
 */
package standin;

import com.adobe.sign.partner.xhtml.XmlUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignStub {

    public static final String FIRST_NAME = "Ada";

    /** An agreement as the service keeps it. */
    public static final class Agreement {
        public final String id = token();
        public String status = "AUTHORING";
        public String name;
        public String email;
        public String externalId;
        public String callback;
        public byte[] pdf;
    }

    private static final Pattern AGREEMENT = Pattern.compile("/api/rest/v5/agreements/(\\w+)(/signingUrls|/combinedDocument)?");
    private static final Gson GSON = new Gson();

    private final String base;
    private final String clientId;
    private final String clientSecret;
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, byte[]> documents = new HashMap<>();
    private final Map<String, Agreement> agreements = new LinkedHashMap<>();
    private final HttpServer server;

    public SignStub(int port, String clientId, String clientSecret) throws IOException {
        this.base = "http://localhost:" + port + "/";
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public synchronized Agreement agreement(String id) {
        return agreements.get(id);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        int q = uri.indexOf('?');
        String path = (q < 0 ? uri : uri.substring(0, q)).replaceAll("/{2,}", "/");
        Map<String, String> params = form(q < 0 ? "" : uri.substring(q + 1));
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        String route = exchange.getRequestMethod() + " " + path;
        // Only GET and POST under /api/ are checked for a token; other methods there reach the 404
        // answer unchecked.
        if (route.startsWith("GET /api/") || route.startsWith("POST /api/")) {
            if (!isAccessToken(exchange.getRequestHeaders().getFirst("Access-Token"))) {
                json(exchange, 401, Map.of("code", "INVALID_ACCESS_TOKEN", "message", "Access token provided is invalid or has expired"));
                return;
            }
        }
        Matcher agreementPath = AGREEMENT.matcher(path);
        switch (route) {
            case "GET /public/oauth/v2":
                // Checks only client_id and takes any redirect_uri with no scope or response_type,
                // which the service requires and checks against the client's settings.
                if (!clientId.equals(params.get("client_id"))) {
                    page(exchange, 400, "Unknown client_id");
                } else {
                    page(exchange, 200, "<h1>Allow PriroVio to access your account?</h1>"
                            + "<form method='POST' action='/public/oauth/v2'>" + hidden("redirect_uri", params.get("redirect_uri"))
                            + hidden("state", params.get("state"))
                            + "<button name='decision' value='allow'>Allow</button> <button name='decision' value='deny'>Deny</button></form>");
                }
                break;
            case "POST /public/oauth/v2":
                // Any form post here issues a code; no signed-in user and no earlier consent page
                // are needed.
                redirect(exchange, params.get("redirect_uri") + "?" + ("allow".equals(params.get("decision"))
                        ? "code=" + newCode(params.get("redirect_uri"))
                        : "error=access_denied&error_description=" + URLEncoder.encode("The user denied access", StandardCharsets.UTF_8))
                        + "&state=" + URLEncoder.encode(String.valueOf(params.get("state")), StandardCharsets.UTF_8));
                break;
            case "POST /oauth/v2/token":
                Map<String, Object> tokens = exchangeCode(params);
                json(exchange, tokens == null ? 400 : 200, tokens == null ? Map.of("error", "invalid_grant") : tokens);
                break;
            case "POST /oauth/v2/refresh":
                String access = refresh(params);
                json(exchange, access == null ? 400 : 200, access == null ? Map.of("error", "invalid_grant")
                        : Map.of("access_token", access, "token_type", "Bearer", "expires_in", 3600));
                break;
            case "POST /oauth/v2/revoke":
                json(exchange, revoke(params.get("token")) ? 200 : 400, Map.of());
                break;
            case "GET /public/logout":
                page(exchange, 200, "<p>You are signed out.</p>");
                break;
            case "GET /api/rest/v5/users/me":
                // Always the same user, whichever token is sent.
                json(exchange, 200, Map.of("firstName", FIRST_NAME, "lastName", "Admin", "email", "ada.admin@example.com"));
                break;
            case "POST /api/rest/v5/transientDocuments":
                byte[] file = multipartFile(body, contentType);
                if (file == null) {
                    json(exchange, 400, Map.of("code", "MISSING_REQUIRED_PARAM", "message", "File is required"));
                } else {
                    json(exchange, 200, Map.of("transientDocumentId", store(file)));
                }
                break;
            case "POST /api/rest/v5/agreements":
                Agreement created = create(GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class));
                if (created == null) {
                    json(exchange, 404, Map.of("code", "INVALID_DOCUMENT_ID", "message", "The document does not exist"));
                } else {
                    json(exchange, 201, Map.of("agreementId", created.id, "embeddedCode",
                            "<script src='" + base + "embed/public/authoring?agreementId=" + created.id + "'></script>"));
                }
                break;
            case "GET /api/rest/v5/agreements":
                json(exchange, 200, Map.of("userAgreementList", findByExternalId(params.get("externalId"))));
                break;
            case "GET /public/authoring":
                page(exchange, 200, "<h1>Prepare the agreement</h1><form method='POST' action='/public/authoring'>"
                        + hidden("agreementId", params.get("agreementId")) + "<button>Send</button></form>");
                break;
            case "POST /public/authoring":
                page(exchange, move(params.get("agreementId"), "AUTHORING", "OUT_FOR_SIGNATURE") ? 200 : 409, "<p>Agreement status changed</p>");
                break;
            case "GET /public/apiesign":
                page(exchange, 200, "<h1>Sign the agreement</h1><form method='POST' action='/public/apiesign'>"
                        + hidden("pid", params.get("pid")) + "<button>Sign</button></form>");
                break;
            case "POST /public/apiesign":
                if (move(params.get("pid"), "OUT_FOR_SIGNATURE", "SIGNED")) {
                    // Calls the sender's callback before the page is answered and shows its HTTP
                    // status to the signer, which the service's signing page does not.
                    page(exchange, 200, "<p>Signed. The sender's callback answered " + callback(agreement(params.get("pid"))) + ".</p>");
                } else {
                    page(exchange, 409, "<p>The agreement is not waiting for signature.</p>");
                }
                break;
            default:
                Agreement agreement = agreementPath.matches() && "GET".equals(exchange.getRequestMethod())
                        ? agreement(agreementPath.group(1)) : null;
                if (agreement == null) {
                    json(exchange, 404, Map.of("code", "NOT_FOUND", "message", "No such resource: " + route));
                } else if (agreementPath.group(2) == null) {
                    json(exchange, 200, Map.of("agreementId", agreement.id, "name", agreement.name, "status", agreement.status,
                            "externalId", Map.of("id", agreement.externalId)));
                } else if (agreementPath.group(2).equals("/combinedDocument")) {
                    // Answers the PDF as it was uploaded, untouched by signing.
                    send(exchange, 200, "application/pdf", agreement.pdf);
                } else if ("OUT_FOR_SIGNATURE".equals(agreement.status)) {
                    json(exchange, 200, Map.of("signingUrlSetInfos", List.of(Map.of("signingUrls", List.of(
                            Map.of("email", agreement.email, "esignUrl", base + "public/apiesign?pid=" + agreement.id))))));
                } else {
                    json(exchange, 404, Map.of("code", "AGREEMENT_NOT_SIGNABLE", "message", "The agreement is not waiting for signature"));
                }
        }
    }

    private synchronized String newCode(String redirectUri) {
        // A code here lasts until it is exchanged; the service's codes expire after a short time.
        String code = token();
        codes.put(code, redirectUri);
        return code;
    }

    private synchronized Map<String, Object> exchangeCode(Map<String, String> params) {
        String redirectUri = codes.remove(String.valueOf(params.get("code")));
        if (!isClient(params) || !"authorization_code".equals(params.get("grant_type")) || redirectUri == null
                || !redirectUri.equals(params.get("redirect_uri"))) {
            return null;
        }
        String refreshToken = token();
        refreshTokens.add(refreshToken);
        String accessToken = token();
        accessTokens.put(accessToken, refreshToken);
        // expires_in says 3600, yet access tokens here last until they are revoked, unlike the
        // service's, which expire.
        return Map.of("access_token", accessToken, "refresh_token", refreshToken, "token_type", "Bearer", "expires_in", 3600,
                "api_access_point", base.substring(0, base.length() - 1), "web_access_point", base);
    }

    private synchronized String refresh(Map<String, String> params) {
        String refreshToken = params.get("refresh_token");
        if (!isClient(params) || !"refresh_token".equals(params.get("grant_type")) || !refreshTokens.contains(refreshToken)) {
            return null;
        }
        String accessToken = token();
        accessTokens.put(accessToken, refreshToken);
        return accessToken;
    }

    /** Revokes a refresh token, or an access token with the refresh token it came from. */
    private synchronized boolean revoke(String token) {
        String refreshToken = accessTokens.containsKey(token) ? accessTokens.get(token) : token;
        if (!refreshTokens.remove(refreshToken)) {
            return false;
        }
        accessTokens.values().removeIf(refreshToken::equals);
        return true;
    }

    private synchronized boolean isAccessToken(String token) {
        return token != null && accessTokens.containsKey(token);
    }

    private boolean isClient(Map<String, String> params) {
        return clientId.equals(params.get("client_id")) && clientSecret.equals(params.get("client_secret"));
    }

    private synchronized String store(byte[] file) {
        String id = token();
        documents.put(id, file);
        return id;
    }

    private synchronized Agreement create(JsonObject request) {
        JsonObject info = request.getAsJsonObject("documentCreationInfo");
        // Reads only the first file, only as a transient document id, and only the first
        // recipient; a missing field raises an exception instead of the service's error answer.
        byte[] pdf = documents.get(info.getAsJsonArray("fileInfos").get(0).getAsJsonObject().get("transientDocumentId").getAsString());
        if (pdf == null) {
            return null;
        }
        Agreement agreement = new Agreement();
        agreement.name = info.get("name").getAsString();
        agreement.email = info.getAsJsonArray("recipientSetInfos").get(0).getAsJsonObject().getAsJsonArray("recipientSetMemberInfos")
                .get(0).getAsJsonObject().get("email").getAsString();
        agreement.externalId = info.getAsJsonObject("externalId").get("id").getAsString();
        agreement.callback = info.get("callbackInfo").getAsString();
        agreement.pdf = pdf;
        agreements.put(agreement.id, agreement);
        return agreement;
    }

    /** The agreements with that external id, the newest first. */
    private synchronized List<Map<String, Object>> findByExternalId(String externalId) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Agreement agreement : agreements.values()) {
            // Without an externalId the list is empty, where the service lists the user's
            // agreements.
            if (agreement.externalId.equals(externalId)) {
                found.add(0, Map.of("agreementId", agreement.id, "name", agreement.name, "status", agreement.status));
            }
        }
        return found;
    }

    private synchronized boolean move(String id, String from, String to) {
        Agreement agreement = agreements.get(id);
        if (agreement == null || !from.equals(agreement.status)) {
            return false;
        }
        agreement.status = to;
        return true;
    }

    /** Tells the sender that the agreement is signed, and answers the HTTP status of its reply. */
    private static int callback(Agreement agreement) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(agreement.callback + "?documentKey=" + agreement.id
                + "&status=SIGNED").openConnection();
        int status = connection.getResponseCode();
        connection.disconnect();
        return status;
    }

    /** The File part of a multipart body. */
    private static byte[] multipartFile(byte[] body, String contentType) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + contentType.replaceFirst(".*boundary=", "")))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"File\"")) {
                return part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        for (String pair : encoded.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (!keyValue[0].isEmpty()) {
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String hidden(String name, String value) {
        return "<input type='hidden' name='" + name + "' value='" + XmlUtil.encodeValue(value) + "'>";
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", new byte[0]);
    }

    private static void page(HttpExchange exchange, int status, String html) throws IOException {
        send(exchange, status, "text/html", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
