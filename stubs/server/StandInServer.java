/*
 * Stand-in for the hub's servers (hData/root discovery, OAuth token service, hData PCD-01 upload,
 * IHE PCD DEC SOAP receiver, WS-Trust security token service issuing SAML 2.0 assertions, FHIR
 * DSTU2 server and the APS endpoint that hands out an MQTT
 * broker's address and credentials), which cannot be had here. It answers on
 * localhost over HTTPS with stubs/server/localhost.p12 (password changeit), which the app's trust
 * store trusts, and over plain HTTP; every answer is computed from the request it receives.
 */
package server;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    /** The services that GET .../root lists, each with its path below the base URL. */
    private static final String[][] PROFILES = {
            {"observation-upload-hData", "hdata"}, {"observation-upload-fhir", "fhir"},
            {"observation-upload-SOAP", "pcd"}, {"oAUTH", "oauth/token"},
            {"APS-CDC-WAN", "aps"}, {"LNI", "aps"}, {"STS-Username", "sts"}};

    public final List<String> hdataDocuments = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> soapMessages = Collections.synchronizedList(new ArrayList<String>());
    /** The HL7 messages of the SOAP requests that carried an assertion this server issued. */
    public final List<String> samlMessages = Collections.synchronizedList(new ArrayList<String>());
    public final List<JsonObject> fhirBundles = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    /** Each APB resource posted here, by its id, and the broker login it was given. */
    private final Map<String, String> apbs = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, String> brokerLogins = Collections.synchronizedMap(new HashMap<String, String>());
    public final Map<String, String> apsStates = Collections.synchronizedMap(new HashMap<String, String>());
    private String brokerUrl;
    /** The ids of the SAML assertions this server issued. */
    private final Set<String> assertions = Collections.synchronizedSet(new HashSet<String>());
    private final String user;
    private final String password;
    private final HttpsServer https;
    private final HttpServer http;

    public StandInServer(String keyStoreFile, String user, String password) throws Exception {
        this.user = user;
        this.password = password;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        https.createContext("/", this::handle);
        http.createContext("/", this::handle);
        https.start();
        http.start();
    }

    public String httpsBase() {
        return "https://localhost:" + https.getAddress().getPort();
    }

    public String httpBase() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    /** The MQTT broker that APB resources name, such as ssl://localhost:8883. */
    public void setBrokerUrl(String brokerUrl) {
        this.brokerUrl = brokerUrl;
    }

    /** Whether a broker login is one that an APB resource handed out. */
    public boolean isBrokerLogin(String user, String password) {
        return password != null && password.equals(brokerLogins.get(user));
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String method = exchange.getRequestMethod();
        if (method.equals("GET") && path.endsWith("/root")) {
            StringBuilder root = new StringBuilder("<root>");
            for (String[] profile : PROFILES) {
                root.append("<profile><id>").append(profile[0]).append("</id></profile>");
            }
            for (String[] profile : PROFILES) {
                root.append("<section><profileID>").append(profile[0]).append("</profileID><path>")
                        .append(profile[1]).append("</path></section>");
            }
            reply(exchange, 200, "application/xml", root.append("</root>").toString());
        } else if (method.equals("POST") && path.endsWith("/oauth/token")) {
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            String basic = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the Basic prefix is looked at; the client credentials it carries go unchecked,
            // where an OAuth 2.0 server authenticates the client from them.
            if (basic == null || !basic.startsWith("Basic ") || !"password".equals(form.get("grant_type"))
                    || !user.equals(form.get("username")) || !password.equals(form.get("password"))) {
                // Every refusal here is 401 with invalid_grant, where OAuth 2.0 answers a bad
                // grant with 400 and keeps 401 for a client that fails to authenticate.
                reply(exchange, 401, "application/json", "{\"error\":\"invalid_grant\"}");
                return;
            }
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(UUID.randomUUID().toString().getBytes());
            tokens.add(token);
            // The token is announced to last 3600 seconds but stays accepted while this server
            // runs, where an OAuth 2.0 server stops honouring it after that lifetime.
            reply(exchange, 200, "application/json",
                    "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"scope\":\"" + form.get("scope") + "\"}");
        } else if (!authorized(exchange)) {
            reply(exchange, 401, "text/plain", "invalid token");
        } else if (method.equals("POST") && path.endsWith("/hdata")) {
            String document = body.replace("&#xD;", "\r");
            if (!document.startsWith("MSH|")) {
                reply(exchange, 400, "text/plain", "not an HL7 message");
                return;
            }
            hdataDocuments.add(document);
            reply(exchange, 201, "text/plain", "stored document " + hdataDocuments.size());
        } else if (method.equals("POST") && path.endsWith("/sts")) {
            sts(exchange, body);
        } else if (method.equals("POST") && path.endsWith("/pcd")) {
            soapPcd(exchange, body);
        } else if (path.contains("/aps")) {
            aps(exchange, method, path, body);
        } else if (method.equals("POST") && path.endsWith("/fhir")) {
            JsonObject bundle = Json.parse(body).asObject();
            if (!"Bundle".equals(bundle.getString("resourceType", "")) || !"transaction".equals(bundle.getString("type", ""))) {
                reply(exchange, 400, "application/json", "{\"resourceType\":\"OperationOutcome\"}");
                return;
            }
            fhirBundles.add(bundle);
            JsonArray entries = new JsonArray();
            // Every entry is answered 201 Created with a new id whatever its request method, where
            // a FHIR server answers each entry by the operation it asks for.
            for (JsonValue entry : bundle.get("entry").asArray()) {
                String type = entry.asObject().get("resource").asObject().getString("resourceType", "");
                entries.add(new JsonObject().add("response", new JsonObject()
                        .add("status", "201 Created").add("location", type + "/" + UUID.randomUUID())));
            }
            reply(exchange, 200, "application/json", new JsonObject().add("resourceType", "Bundle")
                    .add("type", "transaction-response").add("entry", entries).toString());
        } else {
            reply(exchange, 404, "text/plain", "no service at " + path);
        }
    }

    /**
     * The APS resource: a posted APB is stored under a new id (201 and its Location); reading it
     * back adds the ids, the broker and a new broker login; its APSState can be set.
     */
    private void aps(HttpExchange exchange, String method, String path, String body) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ") || !tokens.contains(header.substring(7))) {
            reply(exchange, 401, "text/plain", "a bearer token is needed");
            return;
        }
        String[] parts = path.substring(path.indexOf("/aps")).split("/");
        if (method.equals("POST") && parts.length == 2 && body.contains("APB")) {
            String id = "ahd" + (apbs.size() + 1);
            apbs.put(id, body);
            exchange.getResponseHeaders().set("Location",
                    (exchange instanceof com.sun.net.httpserver.HttpsExchange ? httpsBase() : httpBase())
                            + path + "/" + id);
            reply(exchange, 201, "text/plain", "created " + id);
        } else if (method.equals("GET") && parts.length == 3 && apbs.containsKey(parts[2]) && brokerUrl == null) {
            reply(exchange, 503, "text/plain", "no MQTT broker to hand out");
        } else if (method.equals("GET") && parts.length == 3 && apbs.containsKey(parts[2])) {
            String apb = apbs.get(parts[2]);
            String credential = UUID.randomUUID().toString();
            brokerLogins.put(parts[2], credential);
            int close = apb.lastIndexOf("</");
            reply(exchange, 200, "application/xml", apb.substring(0, close)
                    + "<WANAPBI>wan1</WANAPBI>\n<AHDAPBI>" + parts[2] + "</AHDAPBI>\n<APSExchangeURL>" + brokerUrl
                    + "</APSExchangeURL>\n<APSState>" + apsStates.getOrDefault(parts[2], "NEW") + "</APSState>\n<clientId>"
                    + parts[2] + "</clientId>\n<AHDCredential>" + credential + "</AHDCredential>\n" + apb.substring(close));
        } else if (method.equals("PUT") && parts.length == 4 && parts[3].equals("APSState") && apbs.containsKey(parts[2])) {
            apsStates.put(parts[2], body.trim());
            reply(exchange, 200, "text/plain", body.trim());
        } else {
            reply(exchange, 404, "text/plain", "no APB at " + path);
        }
    }

    /** A bearer token, when one is sent, must be one that this server issued. */
    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header == null || !header.startsWith("Bearer") || tokens.contains(header.substring(6).trim());
    }

    /** Issues a SAML 2.0 assertion, valid for an hour, to the user that a WS-Trust issue request names. */
    private void sts(HttpExchange exchange, String body) throws IOException {
        java.util.regex.Matcher user = java.util.regex.Pattern.compile("<(\\w+:)?Username>([^<]*)<").matcher(body);
        if (!body.contains("RequestSecurityToken") || !body.contains("urn:oasis:names:tc:SAML:2.0:assertion") || !user.find()) {
            reply(exchange, 500, "application/soap+xml", "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><s:Fault>"
                    + "<s:Reason><s:Text xml:lang=\"en\">not a SAML 2.0 issue request</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>");
            return;
        }
        String id = "_" + UUID.randomUUID();
        assertions.add(id);
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        reply(exchange, 200, "application/soap+xml", "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>"
                + "<wst:RequestSecurityTokenResponse xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
                + "<wst:TokenType>urn:oasis:names:tc:SAML:2.0:assertion</wst:TokenType><wst:RequestedSecurityToken>"
                + "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + id + "\" Version=\"2.0\" IssueInstant=\""
                + utc.format(now) + "\"><saml:Issuer>StandIn STS</saml:Issuer><saml:Subject><saml:NameID>" + user.group(2)
                + "</saml:NameID></saml:Subject><saml:Conditions NotBefore=\"" + utc.format(now) + "\" NotOnOrAfter=\""
                + utc.format(now + 3600000) + "\"/></saml:Assertion></wst:RequestedSecurityToken>"
                + "</wst:RequestSecurityTokenResponse></s:Body></s:Envelope>");
    }

    /**
     * Acknowledges the HL7 message of a CommunicatePCDData request with an ACK naming its control
     * id; a request that carries a SAML assertion must carry one that this server issued.
     */
    private void soapPcd(HttpExchange exchange, String body) throws IOException {
        java.util.regex.Matcher assertion = java.util.regex.Pattern.compile("Assertion[^>]* ID=\"([^\"]+)\"").matcher(body);
        // Only the assertion's ID is checked, not its NotBefore and NotOnOrAfter, which a SAML 2.0
        // relying party must enforce.
        if (assertion.find() && !assertions.contains(assertion.group(1))) {
            reply(exchange, 401, "application/soap+xml", "<Fault>unknown SAML assertion</Fault>");
            return;
        }
        java.util.regex.Matcher element = java.util.regex.Pattern.compile("<(\\w+:)?CommunicatePCDData[\\s>]").matcher(body);
        int start = element.find() ? body.indexOf('>', element.start()) + 1 : -1;
        int end = start < 0 ? -1 : body.indexOf("</", start);
        if (end < 0) {
            reply(exchange, 400, "application/soap+xml", "<Fault>no CommunicatePCDData</Fault>");
            return;
        }
        String hl7 = body.substring(start, end).replace("&#xD;", "\r").replace("&#xd;", "\r").replace("&amp;", "&");
        soapMessages.add(hl7);
        if (assertion.find(0)) {
            samlMessages.add(hl7);
        }
        String[] msh = hl7.split("\r")[0].split("\\|");
        String code = msh.length > 9 && msh[0].equals("MSH") ? "AA" : "AR";
        String controlId = msh.length > 9 ? msh[9] : "";
        String ack = "MSH|^~\\&amp;|StandIn||" + (msh.length > 2 ? msh[2] : "") + "||" + "|ACK^R01^ACK|"
                + UUID.randomUUID() + "|P|2.6&#xd;MSA|" + code + "|" + controlId + "&#xd;";
        reply(exchange, 200, "application/soap+xml",
                "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>"
                        + "<CommunicatePCDDataResponse xmlns=\"urn:ihe:pcd:dec:2010\">" + ack
                        + "</CommunicatePCDDataResponse></s:Body></s:Envelope>");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
