/*
 * Stand-in for SF's OData v2 API on loopback: the entities of sf-data.json (stubs/) in memory, read
 * as Atom XML and changed by POST upsert. It accepts the credentials of the destinations file, and
 * logs each change it keeps.
 */
package standin;

import com.adobe.sign.partner.xhtml.XmlUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.sap.core.connectivity.api.configuration.DestinationConfiguration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SfStub {

    private static final Type DATA = new TypeToken<Map<String, Map<String, Map<String, Object>>>>() { }.getType();
    private static final Type MAP = new TypeToken<Map<String, Object>>() { }.getType();
    private static final Pattern KEYED = Pattern.compile("(\\w+)\\((\\w+)\\)");
    private static final String NAMESPACES = " xmlns=\"http://www.w3.org/2005/Atom\""
            + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\""
            + " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"";

    private final Gson gson = new Gson();
    private final Map<String, Map<String, Map<String, Object>>> sets;
    private final Set<String> authorizations;
    private final HttpServer server;

    public SfStub(int port) throws IOException {
        try (Reader in = new InputStreamReader(SfStub.class.getResourceAsStream("/sf-data.json"), StandardCharsets.UTF_8)) {
            sets = gson.fromJson(in, DATA);
        }
        FileConnectivityConfiguration destinations = new FileConnectivityConfiguration();
        DestinationConfiguration odata = destinations.getConfiguration("sap_hcmcloud_core_odata");
        authorizations = Set.of(basicAuthorization(odata),
                BearerHeaderProvider.bearer(destinations.getConfiguration("sap_hcmcloud_core_tech")));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/odata/v2/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The Authorization header of a BasicAuthentication destination. */
    public static String basicAuthorization(DestinationConfiguration destination) {
        String basic = destination.getProperty("User") + ":" + destination.getProperty("Password");
        return "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8));
    }

    /** A copy of what SF holds for that entity, or null. */
    public synchronized Map<String, Object> entity(String set, String key) {
        Map<String, Object> entity = sets.getOrDefault(set, Map.of()).get(key);
        return entity == null ? null : new LinkedHashMap<>(entity);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Accepts just the two Authorization values built in the constructor and answers 401 to
        // any other value.
        if (!authorizations.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        String resource = exchange.getRequestURI().getPath().substring("/odata/v2/".length());
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String body;
        synchronized (this) {
            // Only a POST to upsert changes data; a POST to any other path is answered like a GET,
            // where OData would create an entity.
            if ("POST".equals(exchange.getRequestMethod()) && "upsert".equals(resource)) {
                Map<String, Object> fields;
                try (Reader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                    fields = gson.fromJson(in, MAP);
                }
                body = upsert(fields);
            } else {
                // Expands only the two navigations handled in expand and ignores $select, $filter
                // and $format, so every read is Atom and a feed holds every entity of the set.
                Matcher keyed = KEYED.matcher(resource);
                if (keyed.matches() && entity(keyed.group(1), keyed.group(2)) != null) {
                    body = "<entry" + NAMESPACES + ">" + expand(keyed.group(1), keyed.group(2), query)
                            + properties(sets.get(keyed.group(1)).get(keyed.group(2))) + "</entry>";
                } else if (sets.containsKey(resource)) {
                    body = "<feed" + NAMESPACES + ">" + sets.get(resource).values().stream()
                            .map(entity -> "<entry>" + properties(entity) + "</entry>").collect(Collectors.joining()) + "</feed>";
                } else {
                    send(exchange, 404, "application/xml", "<error><message>Resource not found: " + XmlUtil.encodeValue(resource) + "</message></error>");
                    return;
                }
            }
        }
        send(exchange, 200, "application/atom+xml", body);
    }

    /** The inline link that $expand names: an application's offer letters, or an offer letter's PDF. */
    private String expand(String set, String key, String query) {
        if ("JobApplication".equals(set) && query.contains("$expand=offerLetter")) {
            return link("offerLetter", sets.get("OfferLetter").values().stream()
                    .filter(letter -> key.equals(letter.get("applicationId"))).collect(Collectors.toList()));
        }
        if ("OfferLetter".equals(set) && query.contains("$expand=offerLetterPDFmail")) {
            Map<String, Object> application = sets.get("JobApplication").get(sets.get(set).get(key).get("applicationId"));
            // The PDF is built anew from the application at each read instead of being stored.
            return link("offerLetterPDFmail", List.of(Map.of("fileName", "OfferLetter.pdf", "mimeType", "application/pdf",
                    "fileContent", Base64.getEncoder().encodeToString(offerLetterPdf(application)))));
        }
        return "";
    }

    private static String link(String name, List<Map<String, Object>> entities) {
        return "<link title=\"" + name + "\"><m:inline><feed>" + entities.stream()
                .map(entity -> "<entry>" + properties(entity) + "</entry>").collect(Collectors.joining()) + "</feed></m:inline></link>";
    }

    /** Keeps the fields an upsert sets on the entity its __metadata uri names. */
    @SuppressWarnings("unchecked")
    private String upsert(Map<String, Object> fields) {
        String uri = String.valueOf(((Map<String, Object>) fields.remove("__metadata")).get("uri"));
        Matcher keyed = KEYED.matcher(uri);
        Map<String, Object> entity = keyed.matches() ? sets.getOrDefault(keyed.group(1), Map.of()).get(keyed.group(2)) : null;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("key", uri);
        // A missing entity gives an ERROR result rather than an insert as in SF's upsert, and the
        // fields are merged without any check against the entity's metadata.
        if (entity == null) {
            result.put("status", "ERROR");
            result.put("message", uri + " does not exist");
            result.put("httpCode", "404");
        } else {
            entity.putAll(fields);
            if (!fields.isEmpty()) {
                String shown = fields.toString();
                System.out.println("SF stub: upsert " + uri + " keeps " + (shown.length() > 200 ? shown.substring(0, 200) + "...}" : shown));
            }
            result.put("status", "OK");
            result.put("editStatus", "UPSERTED");
            result.put("httpCode", "204");
        }
        return "<feed" + NAMESPACES + "><entry>" + properties(result) + "</entry></feed>";
    }

    private static String properties(Map<String, Object> entity) {
        StringBuilder sb = new StringBuilder("<content type=\"application/xml\"><m:properties>");
        entity.forEach((name, value) -> {
            if (!(value instanceof Map)) {
                // Every value goes out as untyped text with no m:type, and values that are JSON
                // objects are left out, unlike SF's typed properties.
                sb.append("<d:").append(name).append('>').append(XmlUtil.encodeValue(String.valueOf(value))).append("</d:").append(name).append('>');
            }
        });
        return sb.append("</m:properties></content>").toString();
    }

    /** An offer letter with a link back to the app and one to another address. */
    private static byte[] offerLetterPdf(Map<String, Object> application) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph("Offer letter for " + application.get("contactEmail")));
        document.add(new Paragraph(new Chunk("Send for signature")
                .setAnchor("http://localhost/PriroVio/PriroVio?JobApplication=" + application.get("applicationId"))));
        document.add(new Paragraph(new Chunk("Your benefits").setAnchor("http://localhost/careers/benefits.html")));
        document.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
